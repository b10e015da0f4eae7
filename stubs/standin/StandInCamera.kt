// Stand-in for a phone's camera hardware (a device: not rebuilt), under Robolectric, the host here.
// Robolectric's camera service lists and opens cameras but delivers no frames and keeps no
// physical-camera binding. installCameras() describes the phone's cameras into that service, and
// the shadows below keep physical cameras out of the id list and stream frames carrying each
// camera's rolling-shutter skew once a capture session's repeating request is set.
package standin

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.SessionConfiguration
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.util.SizeF
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder

/** One camera of the stand-in phone; physicalCameras make it a logical multi-camera. */
data class StandInCamera(
    val id: String,
    val facing: Int,
    val orientation: Int = 90,
    val focalLengths: FloatArray? = null,
    val apertures: FloatArray? = null,
    val sensorSize: SizeF? = null,
    val exposureRange: Range<Long>? = null,
    val previewSizes: List<Size> = emptyList(),
    val skewNs: Long? = null,
    val physicalCameras: List<StandInCamera> = emptyList()
)

private val physicalCharacteristics = mutableMapOf<String, CameraCharacteristics>()
private val skews = mutableMapOf<String, Long?>()
private const val FRAME_MS = 33L

/** The capture sessions that stream frames now, so a test can see a camera left open. */
val streamingSessions = mutableSetOf<CameraCaptureSession>()

/** Puts the phone's cameras into Robolectric's camera service, in the order given. */
fun installCameras(context: Context, vararg cameras: StandInCamera) {
    ShadowCameraManager.reset()
    physicalCharacteristics.clear()
    skews.clear()
    streamingSessions.clear()
    val manager = shadowOf(context.getSystemService(CameraManager::class.java))
    for (camera in cameras) {
        manager.addCamera(camera.id, characteristics(camera))
        skews[camera.id] = camera.skewNs
        for (physical in camera.physicalCameras) {
            physicalCharacteristics[physical.id] = characteristics(physical)
            skews[physical.id] = physical.skewNs
        }
    }
}

private fun characteristics(camera: StandInCamera): CameraCharacteristics {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = shadowOf(chars)
    shadow.set(CameraCharacteristics.LENS_FACING, camera.facing)
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, camera.orientation)
    camera.focalLengths?.let { shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, it) }
    camera.apertures?.let { shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, it) }
    camera.sensorSize?.let { shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, it) }
    camera.exposureRange?.let { shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, it) }
    if (camera.previewSizes.isNotEmpty()) {
        val map = StreamConfigurationMapBuilder.newBuilder()
        camera.previewSizes.forEach { map.addOutputSize(it) }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    }
    val backwardCompatible = CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
    if (camera.physicalCameras.isEmpty()) {
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(backwardCompatible))
    } else {
        shadow.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(backwardCompatible, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
        )
        val ids = camera.physicalCameras.joinToString("") { it.id + "\u0000" }
        shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, ids.toByteArray())
    }
    return chars
}

/** Answers physical cameras' characteristics while keeping them out of cameraIdList. */
@Implements(CameraManager::class)
class StandInCameraManager : ShadowCameraManager() {
    @Implementation
    override fun getCameraCharacteristics(cameraId: String): CameraCharacteristics =
        physicalCharacteristics[cameraId] ?: super.getCameraCharacteristics(cameraId)
}

/** Remembers which physical camera, if any, the device's session output is bound to. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class StandInCameraDevice : ShadowCameraDeviceImpl() {
    var physicalId: String? = null

    @Implementation
    override fun createCaptureSession(config: SessionConfiguration) {
        physicalId = config.outputConfigurations.firstOrNull()?.physicalCameraId
        super.createCaptureSession(config)
    }
}

/** Delivers a frame every FRAME_MS from setRepeatingRequest until the session closes. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?
    ): Int {
        val cameraId = session.device.id
        val physicalId = Shadow.extract<StandInCameraDevice>(session.device).physicalId
        val frameHandler = handler ?: Handler(Looper.getMainLooper())
        frameHandler.postDelayed(object : Runnable {
            override fun run() {
                if (session !in streamingSessions) return
                callback?.onCaptureCompleted(session, request, frameResult(cameraId, physicalId))
                frameHandler.postDelayed(this, FRAME_MS)
            }
        }, FRAME_MS)
        streamingSessions += session
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        streamingSessions -= session
        super.close()
    }
}

private fun frameResult(cameraId: String, physicalId: String?): TotalCaptureResult {
    val result = TotalCaptureResultBuilder.newBuilder()
    skews[cameraId]?.let { result.set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, it) }
    if (physicalId != null) {
        val physical = TotalCaptureResultBuilder.newBuilder()
        skews[physicalId]?.let { physical.set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, it) }
        result.addPhysicalCameraResult(physicalId, physical.build())
    }
    return result.build()
}
