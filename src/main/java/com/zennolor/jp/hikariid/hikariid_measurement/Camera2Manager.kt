/*
 * Drives one camera preview and its scan-time measurement through a chain of Camera2 callbacks.
 * startCameraWithPhysicalId stops any earlier camera, sizes the TextureView's buffer and opens the
 * logical camera. onOpened builds a one-output session, bound to a physical camera when one is
 * given, and onConfigured sets a repeating preview request. Each completed frame then goes to
 * addFrame, which updates the two Compose states the UI reads. The generation counter ties every
 * callback to the start that created it, so after a stop or a newer start, late callbacks close
 * their object or do nothing. The failure paths of the current start end in stopCamera.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Opens one camera at a time on a TextureView through Camera2 and measures its scan time: the
 * running mean of SENSOR_ROLLING_SHUTTER_SKEW over the frames it has streamed.
 */
class Camera2Manager(private val context: Context) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    // True from the moment a start asks for a camera until stopCamera() or an error.
    var cameraActive = false
        private set
    /**
     * Starts at 1920x1080 and is replaced by each start that reaches choosePreviewSize. It keeps
     * its last value after stopCamera.
     */
    var chosenPreviewSize = MAX_PREVIEW_SIZE
        private set
    /**
     * The mean skew in milliseconds with three decimals, such as "10.000". It is Compose state, so
     * a screen reading it recomposes on each frame.
     */
    val measurementScanTimeText: MutableState<String> = mutableStateOf("")
    /**
     * The frame-count suffix shown after the scan time, such as " (12 frames)".
     */
    val measurementText: MutableState<String> = mutableStateOf("")

    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var surface: Surface? = null
    // Bumped by every start and stop, so callbacks of an earlier camera are ignored.
    private var generation = 0
    /**
     * The running total and count behind the mean. Both are reset by each start, so one camera's
     * frames never mix into another's average.
     */
    private var skewSumNs = 0.0
    private var frameCount = 0

    /**
     * Opens info's camera (the default back, else front camera when null) and streams its preview
     * into textureView. A physical camera of a logical multi-camera gets the output bound to it.
     */
    fun startCameraWithPhysicalId(textureView: TextureView, info: CameraDisplayInfo?) {
        // Stopping first bumps generation and releases the previous surface before a new one is
        // made from the same SurfaceTexture.
        stopCamera()
        measurementScanTimeText.value = ""
        measurementText.value = ""
        skewSumNs = 0.0
        frameCount = 0
        // A view whose texture is not available yet gives no camera. The texts are already cleared
        // and cameraActive stays false.
        val surfaceTexture = textureView.surfaceTexture ?: return
        // With no info, the back camera is tried, then the front. With neither, it returns without
        // opening anything and cameraActive stays false.
        val logicalId = info?.logicalId ?: getBackCameraId(context) ?: getFrontCameraId(context) ?: return
        // A physical id equal to the logical id is treated as none, so a single-sensor entry opens
        // unbound.
        val physicalId = info?.physicalId?.takeIf { it != logicalId }
        // Read after stopCamera's bump, so this start's callbacks match only until the next stop
        // or start.
        val start = generation
        cameraActive = true
        try {
            chosenPreviewSize = choosePreviewSize(getSupportedPreviewSizes(context, logicalId, physicalId))
            surfaceTexture.setDefaultBufferSize(chosenPreviewSize.width, chosenPreviewSize.height)
            // Kept in the field so stopCamera can release it.
            val previewSurface = Surface(surfaceTexture).also { surface = it }
            cameraManager.openCamera(logicalId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    // This open belongs to a camera that was stopped or replaced while opening, so
                    // the device is closed and never stored.
                    if (start != generation) {
                        device.close()
                        return
                    }
                    cameraDevice = device
                    createPreviewSession(device, previewSurface, physicalId, start)
                }

                override fun onDisconnected(device: CameraDevice) {
                    Log.w(TAG, "Camera $logicalId disconnected")
                    device.close()
                    // Only the current camera is torn down; otherwise a newer camera's session
                    // would be closed by an old disconnect.
                    if (start == generation) stopCamera()
                }

                override fun onError(device: CameraDevice, error: Int) {
                    Log.e(TAG, "Camera $logicalId error $error")
                    device.close()
                    if (start == generation) stopCamera()
                }
            }, null)
        } catch (e: Exception) {
            // Covers synchronous failures of sizing or openCamera, for example a SecurityException
            // when CAMERA is not granted. stopCamera then clears cameraActive.
            Log.e(TAG, "Cannot open camera $logicalId", e)
            stopCamera()
        }
    }

    /**
     * Builds a session with a single output. Its callbacks run on the main executor, so the
     * Compose states are written on the main thread.
     */
    private fun createPreviewSession(device: CameraDevice, previewSurface: Surface, physicalId: String?, start: Int) {
        val output = OutputConfiguration(previewSurface)
        // Binding the output asks the logical camera to stream from that physical sensor and to
        // report its per-physical result.
        if (physicalId != null) output.setPhysicalCameraId(physicalId)
        val sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // The session is configured for a camera stopped meanwhile, so it is closed and
                // not stored.
                if (start != generation) {
                    session.close()
                    return
                }
                captureSession = session
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                request.addTarget(previewSurface)
                session.setRepeatingRequest(request.build(), object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                        // Frames arriving after a stop or restart are dropped here, so they never
                        // reach the new camera's average.
                        if (start == generation) addFrame(result, physicalId)
                    }
                }, null)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                Log.e(TAG, "Preview session of camera ${device.id} failed")
                if (start == generation) stopCamera()
            }
        }
        try {
            // createCaptureSession throws if the device was closed in between; the catch below
            // then resets the state.
            device.createCaptureSession(
                SessionConfiguration(SessionConfiguration.SESSION_REGULAR, listOf(output), context.mainExecutor, sessionCallback)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Cannot configure camera ${device.id}", e)
            stopCamera()
        }
    }

    /**
     * Reads SENSOR_ROLLING_SHUTTER_SKEW from the bound physical camera's result, or else from the
     * logical result. A frame with no skew is skipped and is not counted. Example: skews of
     * 10,000,000 ns and 15,000,000 ns give a sum of 25,000,000, divided by 2 frames and 1,000,000,
     * which shows "12.500" and " (2 frames)".
     */
    @Suppress("DEPRECATION") // physicalCameraTotalResults needs API 31; minSdk is 28.
    private fun addFrame(result: TotalCaptureResult, physicalId: String?) {
        val skew = CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW
        // When the physical result exists but lacks the skew, this falls back to the logical
        // result's value.
        val skewNs = physicalId?.let { result.physicalCameraResults[it]?.get(skew) } ?: result.get(skew) ?: return
        skewSumNs += skewNs
        frameCount++
        measurementScanTimeText.value = "%.3f".format(skewSumNs / frameCount / 1_000_000.0)
        measurementText.value = " ($frameCount frames)"
    }

    /** Stops the preview and closes the camera; the last measurement texts stay until a start. */
    fun stopCamera() {
        // Bumped before any teardown, so callbacks already queued for this camera see a mismatch
        // and stop touching the fields.
        generation++
        try {
            // stopRepeating throws when the session or device is already closed. The catch lets
            // closing go on.
            captureSession?.stopRepeating()
        } catch (e: Exception) {
            Log.w(TAG, "stopRepeating failed", e)
        }
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        // The surface is released here and a new one is made at the next start.
        surface?.release()
        surface = null
        cameraActive = false
    }

    companion object {
        private const val TAG = "Camera2Manager"
        private val MAX_PREVIEW_SIZE = Size(1920, 1080)

        /** The largest size up to 1920x1080's area, else the smallest listed, else 1920x1080. */
        private fun choosePreviewSize(sizes: Array<Size>?): Size {
            // Compares areas, not sides, against 2,073,600 pixels. From 4032x3024, 1280x720,
            // 1440x1080 and 640x480, the size 1440x1080 (1,555,200) wins as the largest that fits.
            // From 4032x3024 and 2560x1440 none fits, so the smallest, 2560x1440, is used. A null
            // or empty list leaves both lookups null and gives 1920x1080.
            val maxArea = MAX_PREVIEW_SIZE.width * MAX_PREVIEW_SIZE.height
            return sizes?.filter { it.width * it.height <= maxArea }?.maxByOrNull { it.width * it.height }
                ?: sizes?.minByOrNull { it.width * it.height }
                ?: MAX_PREVIEW_SIZE
        }
    }
}
