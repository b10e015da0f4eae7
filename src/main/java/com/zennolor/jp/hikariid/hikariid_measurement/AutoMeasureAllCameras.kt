/*
 * Runs an automatic measurement pass over a list of cameras and shows the results with a share
 * button. Pressing the button sets isMeasuring, which launches a coroutine. The coroutine starts
 * each camera in turn on the one shared TextureView, reads Camera2Manager's scan-time text after a
 * pause, and then stops the camera. Only once the loop ends are the collected results and a
 * failure summary published to state. Those two state values drive both the on-screen list and the
 * text that is copied to the clipboard and shared.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.TextureView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun AutoMeasureAllCameras(
    cameraInfoList: List<CameraDisplayInfo>,
    camera2Manager: Camera2Manager,
    textureView: TextureView
) {
    val context = LocalContext.current
    // Drives three things: it starts the measuring effect, it switches the button label, and it
    // turns on the pulsing colour. It goes back to false only after the whole camera loop has
    // finished.
    var isMeasuring by remember { mutableStateOf(false) }
    var autoMeasureResults by remember { mutableStateOf<Map<CameraDisplayInfo, String>>(emptyMap()) }
    var measurementSummary by remember { mutableStateOf("") }

    val infiniteTransition = rememberInfiniteTransition()
    // Swings between 1 and 0.5 over 500 ms and then reverses, so it is used as the alpha of the
    // button background while measuring.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(500),
            repeatMode = RepeatMode.Reverse
        )
    )

    // ボタンのUI
    Button(
        onClick = {
            autoMeasureResults = emptyMap()
            measurementSummary = ""
            isMeasuring = true
        },
        colors = if (isMeasuring) {
            ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary.copy(alpha = scale))
        } else {
            ButtonDefaults.buttonColors()
        }
    ) {
        Text(text = if (isMeasuring) "Measuring..." else "Auto Measure All Cameras")
    }

    // 計測中の処理
    if (isMeasuring) {
        // Keyed on Unit, so it starts once each time isMeasuring turns true and is cancelled if
        // this composable leaves. Pressing the button again mid-run keeps isMeasuring true, so the
        // loop is not restarted.
        LaunchedEffect(Unit) {
            val results = mutableMapOf<CameraDisplayInfo, String>()
            var couldNotMeasure = false
            try {
                for (camera in cameraInfoList) {
                    // Auto Measure処理の開始ログ
                    Log.d("AutoMeasure", "Start measuring: ${camera.displayName}")
                    // Cameras are measured one after another on the same view. Each takes about 6
                    // s (1 s + 3 s + 2 s), so three cameras take about 18 s.
                    camera2Manager.startCameraWithPhysicalId(textureView, camera)
                    // カメラ起動後の計測時間取得までのディレイ時間
                    delay(1000)
                    // Read exactly once, 1 s after start. An empty string means no scan time has
                    // been published yet, and it is recorded as a failure.
                    val scantime = camera2Manager.measurementScanTimeText.value
                    if(scantime.isEmpty()){
                        results[camera] = "Could not measure"
                        // A single failure flags the summary but does not stop the remaining
                        // cameras.
                        couldNotMeasure = true
                    }
                    else{
                        results[camera] = "scantimeMS:$scantime"
                    }
                    // カメラ起動後の計測時間取得後のディレイ時間
                    delay(3000)
                    // Stops this camera before the next one is started on the same view.
                    camera2Manager.stopCamera()

                    // Auto Measure処理の終了ログ
                    val result = results[camera]
                    Log.d("AutoMeasure", "Finished measuring: ${camera.displayName} Result: $result")

                    // 2秒待機
                    delay(2000)

                }
            } finally {
                // Also runs when leaving the screen cancels the loop during a delay, so the camera
                // it opened is closed.
                camera2Manager.stopCamera()
            }
            // Results appear only after the whole loop. If the coroutine is cancelled, the finally
            // block runs but these assignments are skipped.
            autoMeasureResults = results.toMap() // Copy results to the state

            // The summary is non-empty only when at least one camera failed.
            measurementSummary = if(couldNotMeasure)"One or more measurements failed."else ""

            isMeasuring = false
        }
    }

    Column(modifier = Modifier
        .padding(start = 16.dp, top = 50.dp, end = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start){
        // 結果共有ボタン
        // 結果共有のトリガー
        if (autoMeasureResults.isNotEmpty() || measurementSummary.isNotEmpty()) { // 結果が取得できていれば表示
            // Shown as soon as there are results or a failure summary to share.
            Button(
                onClick = {
                    // 計測結果をテキスト形式で作成
                    val resultsText = StringBuilder().apply {
                        // モデルパターンの追記
                        appendLine("pattern: ${Build.MODEL}") // 端末モデルを取得する

                        // The map keeps insertion order, so lines follow cameraInfoList. Cameras
                        // that are equal as keys share one line, and the last result wins.
                        autoMeasureResults.forEach { (camera, result) ->
                            appendLine("${camera.displayName}: $result")
                        }
                        // Appended with no trailing newline, as the final line of the text.
                        if (measurementSummary.isNotEmpty())append(measurementSummary)
                    }.toString()

                    // クリップボードにコピー
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("measurement results", resultsText)
                    clipboard.setPrimaryClip(clip)

                    // シェア機能を使用してテキストを共有
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, resultsText)
                        type = "text/plain"
                    }
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            "Share Results via Quick Share"
                        )
                    )
                },
                modifier = Modifier.padding(top = 16.dp),
                content = {
                    Text(text = "Share Results")
                }
            )
        }

        // UI部分
        Text(text = "pattern: ${Build.MODEL}",style = MaterialTheme.typography.h6)
        // The on-screen list repeats the same lines as the shared text, in the same order.
        autoMeasureResults.forEach { (camera, result) ->
            Text(text = "${camera.displayName}: $result")
        }
        if (measurementSummary.isNotEmpty()) {
            Text(text=measurementSummary,
                style = MaterialTheme.typography.body2
                )
        }
    }

}
