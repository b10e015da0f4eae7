/*
 * Checks the camera query helpers against one logical multi-camera with two physical cameras and
 * one single-sensor front camera. The expected list has one entry per physical camera, and a
 * single-sensor camera's entry carries its own id as the physical id. The exposure range comes
 * back as a pair, or as null when the camera reports none.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import android.content.Context
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.util.Range
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.StandInCamera
import standin.installCameras

@RunWith(AndroidJUnit4::class)
class Camera2UtilsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun cameraQueriesGiveEachPhysicalCameraAndTheExposureRange() {
        installCameras(
            context,
            StandInCamera(
                "0", LENS_FACING_BACK, focalLengths = floatArrayOf(4.4f), apertures = floatArrayOf(1.8f),
                exposureRange = Range(10_000L, 500_000_000L),
                physicalCameras = listOf(
                    StandInCamera("2", LENS_FACING_BACK, orientation = 0, focalLengths = floatArrayOf(5.4f), apertures = floatArrayOf(2.2f)),
                    StandInCamera("3", LENS_FACING_BACK)
                )
            ),
            StandInCamera("1", LENS_FACING_FRONT, orientation = 270, focalLengths = floatArrayOf(3.0f))
        )
        // Physical camera "3" sets no focal lengths or apertures, and the expected entry carries
        // the logical camera's 4.4 and 1.8, with the orientation left at its default of 90. Camera
        // "1" sets no apertures, so its list is expected to be null.
        assertEquals(
            listOf(
                CameraInfo("0", "2", 5.4f, "Back", 0, listOf(2.2f)),
                CameraInfo("0", "3", 4.4f, "Back", 90, listOf(1.8f)),
                CameraInfo("1", "1", 3.0f, "Front", 270, null)
            ),
            getAllLogicalAndPhysicalCameraInfo(context)
        )
        assertEquals(Pair(10_000L, 500_000_000L), getExposureTimeRange(context, "0"))
        // Camera "1" has no exposure range set, so no pair is expected.
        assertNull(getExposureTimeRange(context, "1"))
    }
}
