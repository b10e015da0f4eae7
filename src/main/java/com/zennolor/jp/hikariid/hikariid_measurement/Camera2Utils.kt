package com.zennolor.jp.hikariid.hikariid_measurement

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size

/**
 * 지정한 Context를 사용해, 사용 가능한 모든 논리 및 물리 카메라 정보를 반환합니다.
 *
 * @param context 현재 컨텍스트 (CAMERA_SERVICE 얻기 위함)
 * @return 논리 및 물리 카메라 정보 리스트
 */
fun getAllLogicalAndPhysicalCameraInfo(context: Context): List<CameraInfo> {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val result = mutableListOf<CameraInfo>()
    // Result order follows cameraIdList, with each logical camera's physical entries kept
    // together.
    for (logicalId in manager.cameraIdList) {
        val chars = manager.getCameraCharacteristics(logicalId)

        // A missing or unrecognised LENS_FACING value becomes "Unknown".
        val lensFacingStr = when (chars.get(CameraCharacteristics.LENS_FACING)) {
            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
            CameraCharacteristics.LENS_FACING_BACK -> "Back"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
            else -> "Unknown"
        }
        // 논리 카메라의 공통 정보
        val focalLength = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
        val sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION)
        val apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList()
        val physicalIds = chars.physicalCameraIds
        // An empty physicalCameraIds set means a single-sensor camera. It yields exactly one entry
        // whose physicalId equals logicalId.
        if (!physicalIds.isNullOrEmpty()) {
            // 물리 카메라가 있는 경우
            for (physicalId in physicalIds) {
                // If a physical camera's characteristics cannot be read, physChars is null. Every
                // field below then falls back to the logical camera's value.
                val physChars = try {
                    manager.getCameraCharacteristics(physicalId)
                } catch (_: Exception) { null }
                // 각 물리카메라별 정보 (없으면 논리 카메라 값을 사용)
                val physFocalLength = (physChars?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    ?: chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS))?.firstOrNull()
                val physOrientation = physChars?.get(CameraCharacteristics.SENSOR_ORIENTATION)
                    ?: sensorOrientation
                val physApertures = physChars?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList()
                    ?: apertures
                // 물리 카메라의 LENS_FACING을 우선 사용하고, 알 수 없으면 논리 카메라 값을 사용
                val physLensFacingStr = when (physChars?.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "Front"
                    CameraCharacteristics.LENS_FACING_BACK -> "Back"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
                    else -> lensFacingStr
                }
                // One entry per physical ID. When physical IDs exist, the logical camera gets no
                // entry of its own in this list.
                result.add(
                    CameraInfo(
                        logicalId = logicalId,
                        physicalId = physicalId,
                        focalLength = physFocalLength,
                        lensFacing = physLensFacingStr,
                        sensorOrientation = physOrientation,
                        apertures = physApertures
                    )
                )
                android.util.Log.d("CameraInfo", "LogicalID=$logicalId, PhysicalID=$physicalId, Facing=$physLensFacingStr, FocalLength=$physFocalLength, Orientation=$physOrientation, Apertures=$physApertures")
            }
        } else {
            // 물리 카메라가 없는 경우(논리 카메라 자체)
            result.add(
                CameraInfo(
                    logicalId = logicalId,
                    physicalId = logicalId, // 논리 카메라와 물리 카메라가 같음
                    focalLength = focalLength,
                    lensFacing = lensFacingStr,
                    sensorOrientation = sensorOrientation,
                    apertures = apertures
                )
            )
            android.util.Log.d("CameraInfo", "Logical Camera ID: $logicalId (No physical), Facing=$lensFacingStr, FocalLength=$focalLength, Orientation=$sensorOrientation, Apertures=$apertures")
        }
    }
    return result
}


/**
 * 전면 카메라(LENS_FACING_FRONT)의 ID를 반환합니다.
 *
 * @param context Application 또는 Activity 컨텍스트 (CAMERA_SERVICE 얻기 위해 필요)
 * @return 전면 카메라 ID(String), 없으면 null
 */
@Throws(CameraAccessException::class)
fun getFrontCameraId(context: Context): String? {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // Returns the first front-facing ID in cameraIdList order and ignores any later ones. Returns
    // null if there is none.
    for (cameraId in manager.cameraIdList) {
        val chars = manager.getCameraCharacteristics(cameraId)
        val lensFacing = chars.get(CameraCharacteristics.LENS_FACING)
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return cameraId
        }
    }
    return null
}

/**
 * 후면 카메라(LENS_FACING_BACK)의 ID를 반환합니다.
 *
 * @param context Application 또는 Activity 컨텍스트 (CAMERA_SERVICE 얻기 위해 필요)
 * @return 후면 카메라 ID(String), 없으면 null
 */
@Throws(CameraAccessException::class)
fun getBackCameraId(context: Context): String? {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // Returns the first back-facing ID in cameraIdList order. Returns null if there is none.
    for (cameraId in manager.cameraIdList) {
        val chars = manager.getCameraCharacteristics(cameraId)
        val lensFacing = chars.get(CameraCharacteristics.LENS_FACING)
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return cameraId
        }
    }
    return null
}

/**
 * 지정한 카메라 ID가 지원하는 SurfaceTexture(프리뷰)용 해상도 목록을 반환합니다.
 *
 * @param context 현재 컨텍스트 (CAMERA_SERVICE 얻기 위해 필요)
 * @param logicalCameraId 대상 카메라 ID (logical)
 * @param physicalCameraId 대상 물리 카메라 ID (없으면 null)
 * @return 지원하는 Size 배열(프리뷰용 SurfaceTexture)
 */
@Throws(CameraAccessException::class)
fun getSupportedPreviewSizes(context: Context, logicalCameraId: String, physicalCameraId: String? = null): Array<Size>? {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // An empty physicalCameraId is treated like null, so the logical camera's characteristics are
    // used.
    val chars = if (!physicalCameraId.isNullOrEmpty()) {
        // 물리 카메라 특성 가져오기
        cameraManager.getCameraCharacteristics(physicalCameraId)
    } else {
        // 논리 카메라 특성 가져오기
        cameraManager.getCameraCharacteristics(logicalCameraId)
    }
    val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    // Returns null if the characteristics have no stream configuration map.
    return map?.getOutputSizes(SurfaceTexture::class.java)
}

/**
 * 지정한 카메라 ID가 지원하는 노출 시간 범위(나노초 단위)를 반환합니다.
 *
 * @param context 현재 컨텍스트 (CAMERA_SERVICE 얻기 위해 필요)
 * @param logicalCameraId 대상 카메라 ID (logical)
 * @param physicalCameraId 대상 물리 카메라 ID (없으면 null)
 * @return 노출 시간 범위 Pair(최소, 최대) (단위: 나노초). 값이 없으면 null
 */
@Throws(CameraAccessException::class)
fun getExposureTimeRange(context: Context, logicalCameraId: String, physicalCameraId: String? = null): Pair<Long, Long>? {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // An empty physicalCameraId is treated like null, falling back to the logical camera.
    val chars = if (!physicalCameraId.isNullOrEmpty()) {
        cameraManager.getCameraCharacteristics(physicalCameraId)
    } else {
        cameraManager.getCameraCharacteristics(logicalCameraId)
    }
    // Both bounds are in nanoseconds. Returns null when the camera does not report this key.
    val range = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
    return if (range != null) {
        Pair(range.lower, range.upper)
    } else {
        null
    }
}

/**
 * 모든 논리 카메라와 물리 카메라의 정보를 사람이 읽기 쉬운 형태로 반환합니다.
 * 각 카메라의 방향, 초점거리, 시야각 등의 정보를 포함합니다.
 *
 * @param context 현재 컨텍스트 (CAMERA_SERVICE 얻기 위해 필요)
 * @return 논리 및 물리 카메라 정보 리스트
 */
fun getAllCameraInfo(context: Context): List<CameraDisplayInfo> {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val result = mutableListOf<CameraDisplayInfo>()
    
    for (cameraId in manager.cameraIdList) {
        val chars = manager.getCameraCharacteristics(cameraId)
        val physicalIds = chars.physicalCameraIds.toList()
        
        // 논리 카메라 기본 정보
        val sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // Only the first listed focal length is used. A missing or empty array gives null, which
        // also makes fov null.
        val focalLength = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
        val sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        
        // 시야각(FOV) 계산
        val fov = if (sensorSize != null && focalLength != null) {
            // FOV = 2 * atan(sensor_width / (2 * focal_length)) * (180/π)
            val sensorWidth = sensorSize.width
            // Horizontal FOV in degrees from sensor width and the first focal length, both in mm.
            // For example, width 6.4 and focal 4.0 give 6.4 / 8.0 = 0.8, atan(0.8) ≈ 38.66°, so
            // FOV ≈ 77.3°. Both operands are Float, so the division is not truncated.
            2 * Math.toDegrees(Math.atan((sensorWidth / (2 * focalLength)).toDouble())).toFloat()
        } else {
            null
        }
        
        val lensFacingStr = when (chars.get(CameraCharacteristics.LENS_FACING)) {
            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
            CameraCharacteristics.LENS_FACING_BACK -> "Back"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
            else -> "Unknown"
        }
        
        // 논리 카메라 정보 추가
        val displayName = "Logical $cameraId ($lensFacingStr) | " +
                "Orientation: ${sensorOrientation}°" +
                (focalLength?.let { " | Focal: ${"%.1f".format(it)}mm" } ?: "") +
                (fov?.let { " | FOV: ${"%.1f".format(it)}°" } ?: "")
                
        // The logical entry, marked by physicalId = null, is added before its physical entries, so
        // each group appears in that order.
        result.add(
            CameraDisplayInfo(
                logicalId = cameraId,
                physicalId = null,
                sensorOrientation = sensorOrientation,
                focalLength = focalLength,
                fieldOfView = fov,
                lensFacingStr = lensFacingStr,
                displayName = displayName
            )
        )
        
        // 물리 카메라 정보 추가
        for (physicalId in physicalIds) {
            // Unlike getAllLogicalAndPhysicalCameraInfo, no exception is caught here. A failure
            // propagates and ends the whole listing.
            val physChars = manager.getCameraCharacteristics(physicalId)
            val physFocalLength = physChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
            val physSensorSize = physChars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            val physFov = if (physSensorSize != null && physFocalLength != null) {
                // The physical focal length is paired with the physical camera's own sensor width.
                // This entry reuses the logical orientation and facing.
                2 * Math.toDegrees(Math.atan((physSensorSize.width / (2 * physFocalLength)).toDouble())).toFloat()
            } else {
                null
            }
            
            val physName = "Logical $cameraId ($lensFacingStr) / Physical: $physicalId | " +
                    "Orientation: ${sensorOrientation}°" +
                    (physFocalLength?.let { " | Focal: ${"%.1f".format(it)}mm" } ?: "") +
                    (physFov?.let { " | FOV: ${"%.1f".format(it)}°" } ?: "")
                    
            result.add(
                CameraDisplayInfo(
                    logicalId = cameraId,
                    physicalId = physicalId,
                    sensorOrientation = sensorOrientation,
                    focalLength = physFocalLength,
                    fieldOfView = physFov,
                    lensFacingStr = lensFacingStr,
                    displayName = physName
                )
            )
        }
    }
    
    return result
}
