/*
 * A Compose dropdown that lists camera entries and reports the one the user picks. A read-only
 * text field shows the chosen entry's display name, or a placeholder before any pick. A
 * transparent overlay on top of the field opens the menu when tapped. Two pieces of local state
 * link the parts: the expanded flag drives the menu, and the selected entry drives the field's
 * text. Tapping an item stores the entry, closes the menu and then calls the caller's callback.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun CameraSelectionMenu(
    cameraInfoList: List<CameraDisplayInfo>,
    onSelectionChanged: (CameraDisplayInfo) -> Unit
) {
    // Both values use remember rather than rememberSaveable, so they reset to closed and no
    // selection whenever this composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The caller cannot pass an initial selection, so the field always starts on the placeholder
    // text.
    var selectedCamera by remember { mutableStateOf<CameraDisplayInfo?>(null) }

    // 全体を縦に配置
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ラベルを追加
        Text(
            text = "Select Camera",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            style = MaterialTheme.typography.subtitle1
        )

        // テキストフィールドとクリック用オーバーレイを含むBoxをColumnの子要素として配置
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colors.background),
            contentAlignment = Alignment.TopStart
        ) {
            // 表示名を選択カメラから取得
            val displayName = selectedCamera?.displayName ?: "Select Camera"
            // The field takes no input of its own: readOnly is set and onValueChange discards
            // edits. Its text changes only through selectedCamera.
            TextField(
                value = displayName,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
            )

            // 読み取り専用のTextField全体を覆い、タップでメニューを開く
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(
                        onClick = { expanded = true }
                    )
                    .background(Color.Transparent)
            )
        }

        // ドロップダウンメニューをBoxの外、Columnの子要素として配置
        // 通常、DropdownMenuはアンカーとなるコンポーネントの直後に配置するか、
        // Boxのcontent lambda内で最後に配置すれば、自動的にアンカーの下に表示されようと試みる。
        // ここではColumn内の最後に配置。
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .background(MaterialTheme.colors.surface) // メニュー本体の背景色
        ) {
            // The remember call inside the loop is keyed by position in this loop as well as by
            // info and the callback, so each item keeps its own lambda until one of those changes.
            cameraInfoList.forEach { info ->
                val onClickLambda = remember(info, onSelectionChanged) {
                    {
                        // Storing the entry first lets the field show its displayName on the next
                        // recomposition.
                        selectedCamera = info
                        expanded = false
                        // The caller is notified last, after the local state already reflects the
                        // pick.
                        onSelectionChanged(info)
                    }
                }
                DropdownMenuItem(onClick = onClickLambda) {
                    // Each item shows two lines, each clipped to one line with an ellipsis.
                    Column( // Text を縦に並べるため Column を使用
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // メインテキスト
                        val mainText = "Logical ${info.logicalId}" +
                                (info.lensFacingStr?.let { "($it)" } ?: "") +
                                (info.physicalId?.let { " / Physical: $it" } ?: "")
                        // With logicalId 0, lensFacingStr "Back" and physicalId "2", this shows
                        // "Logical 0(Back) / Physical: 2". With both nullable parts null, it shows
                        // just "Logical 0".
                        Text(
                            text = mainText,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.body1 // より明示的に指定
                        )

                        // 補助情報
                        val focalText = if (info.focalLength != null) " | Focal: ${String.format("%.1f", info.focalLength)}mm" else ""
                        // String.format uses the device's default locale, so some locales print a
                        // comma as the decimal separator. A missing value drops its whole " | ..."
                        // segment.
                        val fovText = if (info.fieldOfView != null) " | FOV: ${String.format("%.1f", info.fieldOfView)}\u00B0" else ""
                        // With orientation 90, focal length 4.38 and no field of view, this reads
                        // "Orientation: 90° | Focal: 4.4mm".
                        val supplementaryText = "Orientation: ${info.sensorOrientation}\u00B0$focalText$fovText" // \u00B0 は °
                        Text(
                            text = supplementaryText,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1, // 1行で表示
                            style = MaterialTheme.typography.caption
                        )
                    }
                }
            }
        }
    }
}
