package com.zennolor.jp.hikariid.hikariid_measurement

/**
 * 카메라 정보를 사람이 읽기 쉬운 형태로 담는 데이터 클래스
 */
data class CameraDisplayInfo(
    val logicalId: String,
    val physicalId: String?,  // 물리 카메라 ID (논리 카메라인 경우 null)
    val sensorOrientation: Int,
    val focalLength: Float?,
    val fieldOfView: Float?,
    val lensFacingStr: String?,
    val displayName: String  // 사용자에게 보여줄 카메라 이름
)
