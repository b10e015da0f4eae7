package com.zennolor.jp.hikariid.hikariid_measurement

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme

/**
 * Shows the camera screen. The screen itself locks the orientation and drives the camera through
 * the lifecycle; this only asks for the CAMERA permission when it is not granted yet.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
        }
        setContent {
            MaterialTheme {
                Camera2PreviewComposable()
            }
        }
    }
}
