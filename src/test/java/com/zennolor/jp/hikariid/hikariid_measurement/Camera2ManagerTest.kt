/*
 * Checks Camera2Manager under Robolectric with cameras installed in the camera service before each
 * start. Each run starts a camera, idles the main looper for one second so that open, session
 * setup and frames all run, and then returns the scan-time text. The tests cover the default
 * choice of camera, preview sizing, and texts that survive a stop but are cleared by a start.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.util.Size
import android.view.TextureView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import standin.StandInCamera
import standin.installCameras

@RunWith(AndroidJUnit4::class)
class Camera2ManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A SurfaceTexture is given up front; without it the start would return before opening
     * anything.
     */
    private val textureView = TextureView(context).apply { setSurfaceTexture(SurfaceTexture(0)) }
    private val back = StandInCamera("5", LENS_FACING_BACK, skewNs = 10_000_000L)
    private val front = StandInCamera("1", LENS_FACING_FRONT, skewNs = 20_000_000L)

    private fun Camera2Manager.run(info: CameraDisplayInfo? = null): String {
        startCameraWithPhysicalId(textureView, info)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return measurementScanTimeText.value
    }

    @Test
    fun defaultCameraIsBackElseFrontElseNone() {
        val manager = Camera2Manager(context)
        // The front camera is installed first, yet the back camera (skew 10,000,000 ns, so
        // "10.000") is still chosen.
        installCameras(context, front, back)
        assertEquals("10.000", manager.run())
        installCameras(context, front)
        assertEquals("20.000", manager.run())
        // With no camera, nothing opens: the text stays empty and cameraActive is false.
        installCameras(context)
        assertEquals("", manager.run())
        assertFalse(manager.cameraActive)
    }

    @Test
    fun previewSizeIsTheLargestUpTo1080pElseTheSmallest() {
        fun chosen(vararg sizes: Size): Size {
            // Each call installs the back camera again with only the given preview sizes.
            installCameras(context, back.copy(previewSizes = sizes.toList()))
            return Camera2Manager(context).apply { run() }.chosenPreviewSize
        }
        assertEquals(Size(1440, 1080), chosen(Size(4032, 3024), Size(1280, 720), Size(1440, 1080), Size(640, 480)))
        assertEquals(Size(2560, 1440), chosen(Size(4032, 3024), Size(2560, 1440)))
        // No listed sizes falls back to 1920x1080.
        assertEquals(Size(1920, 1080), chosen())
    }

    @Test
    fun startClearsTheLastCamerasFigures() {
        installCameras(context, back, front)
        val manager = Camera2Manager(context)
        assertEquals("10.000", manager.run())
        manager.stopCamera()
        // Stopping keeps the last figure on screen.
        assertEquals("10.000", manager.measurementScanTimeText.value)
        manager.startCameraWithPhysicalId(textureView, CameraDisplayInfo("1", null, 270, null, null, "Front", "Logical 1"))
        // Checked before the looper runs, so this shows that the start itself clears both texts
        // and no frame is involved.
        assertEquals("" to "", manager.measurementScanTimeText.value to manager.measurementText.value)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("20.000", manager.measurementScanTimeText.value)
    }
}
