package com.zennolor.jp.hikariid.hikariid_measurement

/**
 * 논리 카메라와 그 물리 카메라 하나의 정보를 담는 데이터 클래스
 */
data class CameraInfo(
    val logicalId: String,
    val physicalId: String,  // 물리 카메라 ID (단일 센서 카메라인 경우 논리 카메라 ID)
    val focalLength: Float?,
    val lensFacing: String,
    val sensorOrientation: Int?,
    val apertures: List<Float>?
)
