// The README's start command (mvn test -Dtest=StartApp): plays the host's part for the app under
// Robolectric. It registers a stand-in phone, grants CAMERA, launches MainActivity, shows the
// preview as the display would, then prints the texts on screen and writes a screenshot.
package standin

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Size
import android.util.SizeF
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zennolor.jp.hikariid.hikariid_measurement.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

private val previewSizes = listOf(Size(4032, 3024), Size(1920, 1080), Size(1280, 720))

/** A back logical multi-camera "0" (physical "2" and "3") and a front camera "1". */
fun standInPhone() = arrayOf(
    StandInCamera(
        "0", CameraCharacteristics.LENS_FACING_BACK, focalLengths = floatArrayOf(4.4f),
        apertures = floatArrayOf(1.8f), sensorSize = SizeF(6.4f, 4.8f),
        exposureRange = Range(10_000L, 500_000_000L), previewSizes = previewSizes, skewNs = 10_000_000L,
        physicalCameras = listOf(
            StandInCamera("2", CameraCharacteristics.LENS_FACING_BACK, focalLengths = floatArrayOf(5.4f), sensorSize = SizeF(5.6f, 4.2f), previewSizes = previewSizes, skewNs = 12_500_000L),
            StandInCamera("3", CameraCharacteristics.LENS_FACING_BACK, focalLengths = floatArrayOf(2.2f), sensorSize = SizeF(4.0f, 3.0f), previewSizes = previewSizes, skewNs = 8_000_000L)
        )
    ),
    StandInCamera(
        "1", CameraCharacteristics.LENS_FACING_FRONT, orientation = 270, focalLengths = floatArrayOf(3.0f),
        sensorSize = SizeF(4.0f, 3.0f), previewSizes = previewSizes, skewNs = 20_000_000L
    )
)

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        installCameras(app, *standInPhone())
        // Permission is granted before launch, so MainActivity's checkSelfPermission passes and
        // its requestPermissions call is skipped; a real phone would show a permission dialog for
        // the user to answer instead.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { showPreview(it) }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            compose.waitForIdle()
            for (key in listOf(SemanticsProperties.EditableText, SemanticsProperties.Text)) {
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(key), useUnmergedTree = true).fetchSemanticsNodes()
                    .forEach { println(it.config[key].toString().removeSurrounding("[", "]")) }
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screenshot.png").absoluteFile
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            }
        }
    }
}
