/*
 * Shows a Camera2 preview in a TextureView, with a camera selection menu and overlays for
 * measurement output, and fits the preview buffer to the view. The composable keeps the camera
 * list, the selected camera and a nullable Camera2Manager in remembered state. Lifecycle events,
 * menu picks and TextureView surface callbacks all stop or start the camera through that shared
 * state, and every start goes through getCameraManagerInstance to get a manager. After a start,
 * applyPreviewTransform maps the manager's chosenPreviewSize onto the view. The screen locks the
 * activity to portrait when it enters composition.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.get
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Builds the preview screen. camera2Manager is set back to null on each stop path (pause, dispose,
 * reselect, surface destroyed), so the next start always builds a fresh manager instead of reusing
 * a stopped one.
 */
@Composable
fun Camera2PreviewComposable() {
    val context = LocalContext.current
    // Null when the context is not an Activity, in which case the orientation lock below is
    // skipped.
    val activity = context as? Activity

    // Queried once and reused across recompositions; this list feeds both the selection menu and
    // the auto-measure panel.
    val cameraList = remember { getAllCameraInfo(context) }
    // Stays null until the user picks from the menu, and that null is passed as is to
    // startCameraWithPhysicalId.
    val selectedCamera = remember { mutableStateOf<CameraDisplayInfo?>(null) }

    // Holds the single live manager; null means no camera session is owned by this screen.
    val camera2Manager = remember { mutableStateOf<Camera2Manager?>(null) }

    // Keyed on activity, so it runs again only if the activity instance changes; onDispose is
    // empty, so the portrait request stays in force after this screen leaves composition.
    DisposableEffect(activity) {
        Log.d("Camera2Preview", "Activity requestedOrientation: ${activity?.requestedOrientation}")
        if (activity != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val displayMetrics = context.resources.displayMetrics
        Log.d("Camera2Preview", "DisplayMetrics: ${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}")
        Log.d("Camera2Preview", "DisplayMetrics density: ${displayMetrics.density}")
        Log.d("Camera2Preview", "DisplayMetrics densityDpi: ${displayMetrics.densityDpi}")
        Log.d("Camera2Preview", "DisplayMetrics scaledDensity: ${displayMetrics.scaledDensity}")
        Log.d("Camera2Preview", "DisplayMetrics xdpi: ${displayMetrics.xdpi}")
        Log.d("Camera2Preview", "DisplayMetrics ydpi: ${displayMetrics.ydpi}")
        onDispose {
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // --- Lifecycle Observer ---
    val textureViewState = remember { mutableStateOf<TextureView?>(null) }
    val allCameraInfos = remember { getAllLogicalAndPhysicalCameraInfo(context) }
    // The observer lives as long as this lifecycleOwner; onDispose stops the camera before
    // removing the observer, so no later event can act on a manager that has already been
    // released.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            Log.d("CameraLifecycle", "Lifecycle event: $event")
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Restarts only if the TextureView already exists; on first launch
                    // textureViewState is still null and the surface callbacks below do the start
                    // instead.
                    textureViewState.value?.let { textureView ->
                        Log.d("Camera2Preview", " Lifecycle.Event.ON_RESUME")
                        // Camera keep off while App is not active
                        // Start camera when App is active
                        getCameraManagerInstance(camera2Manager, context).startCameraWithPhysicalId(textureView, selectedCamera.value)
                        // Reapply the camera preview transformation for the current view size
                        if(textureView.width > 0 && textureView.height > 0){
                            // The size check skips the transform before layout, when a zero width
                            // or height would make the view rectangle empty.
                            applyPreviewTransform(textureView, camera2Manager.value!!.chosenPreviewSize )
                        }
                    }
                }

                // Releasing and dropping the manager here means ON_RESUME creates a new one
                // through getCameraManagerInstance.
                Lifecycle.Event.ON_PAUSE -> {
                    // Camera keep off while App is not active
                    camera2Manager.value?.stopCamera()
                    camera2Manager.value = null
                }

                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            camera2Manager.value?.stopCamera()
            camera2Manager.value = null
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Layers stack by zIndex: preview 0, menu 2, bottom-right readout 3, centered auto-measure
    // panel 4.
    Box(Modifier.fillMaxSize()) {
        Column {
            /* layer2, Menu Items */
            Box(Modifier.zIndex(2f)) {
                // Menu items (camera selection menu)
                CameraSelectionMenu(cameraList) {
                    // Stored first, so both the restart below and any later resume use the new
                    // camera.
                    selectedCamera.value = it
                    Log.d("Camera2Preview", "Selected camera: ${it.displayName}")
                    // If the preview view does not exist yet, only the selection is stored, and
                    // the surface callbacks pick it up later.
                    textureViewState.value?.let { textureView ->
                        // need to close previous camera
                        camera2Manager.value?.stopCamera()
                        camera2Manager.value = null
                        // A new manager is needed because the stopped one was just discarded.
                        getCameraManagerInstance(camera2Manager, context)
                        camera2Manager.value?.startCameraWithPhysicalId(textureView, selectedCamera.value)
                    }
                }
            }
            /* layer0, camera preview layer */
            Box(Modifier.zIndex(0f)) {
                // TextureView for camera preview
                AndroidView(
                    factory = { ctx ->
                        FrameLayout(ctx).apply {
                            // The TextureView must stay the first child of the FrameLayout,
                            // because update reads it back by index 0.
                            val textureView = TextureView(ctx).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                            }
                            addView(textureView)
                         }
                    },
                    update = { frameLayout ->
                        val textureView = frameLayout[0] as TextureView
                        textureViewState.value = textureView
                        if (textureView.isAvailable) {
                            // Starts only when the manager reports inactive, so repeated update
                            // calls do not restart a session that is already running.
                            if (camera2Manager.value!!.cameraActive == false) {
                                Log.d(
                                    "Camera2Preview",
                                    "textureView.isAvailable: ${textureView.width} x ${textureView.height}"
                                )
                                getCameraManagerInstance(camera2Manager, context)
                                camera2Manager.value?.startCameraWithPhysicalId(
                                    textureView,
                                    selectedCamera.value
                                )
                                applyPreviewTransform(textureView, camera2Manager.value!!.chosenPreviewSize)
                            }
                        } else {
                            // When the surface is not ready, the start is deferred to this
                            // listener; each update call in this state installs a new listener.
                            textureView.surfaceTextureListener =
                                object : TextureView.SurfaceTextureListener {
                                    // First surface for this view: start the selected camera, then
                                    // fit its preview size to the view.
                                    override fun onSurfaceTextureAvailable(
                                        surface: SurfaceTexture,
                                        width: Int,
                                        height: Int
                                    ) {
                                        if (camera2Manager.value!!.cameraActive == false) {
                                            Log.d(
                                                "Camera2Preview",
                                                "SurfaceTexture available: $width x $height"
                                            )
                                            getCameraManagerInstance(camera2Manager, context)
                                            camera2Manager.value?.startCameraWithPhysicalId(
                                                textureView,
                                                selectedCamera.value
                                            )
                                            applyPreviewTransform(
                                                textureView,
                                                camera2Manager.value!!.chosenPreviewSize
                                            )
                                        }
                                    }

                                    // Restarts only if the camera is inactive; a running session
                                    // keeps the transform it got at start.
                                    override fun onSurfaceTextureSizeChanged(
                                        surface: SurfaceTexture,
                                        width: Int,
                                        height: Int
                                    ) {
                                        Log.d(
                                            "Camera2Preview",
                                            "SurfaceTexture size changed: $width x $height"
                                        )
                                        if (camera2Manager.value!!.cameraActive == false) {
                                            getCameraManagerInstance(camera2Manager, context)
                                            camera2Manager.value?.startCameraWithPhysicalId(
                                                textureView,
                                                selectedCamera.value
                                            )
                                            applyPreviewTransform(
                                                textureView,
                                                camera2Manager.value!!.chosenPreviewSize
                                            )
                                        }
                                    }

                                    // Stops the camera before its output surface goes away;
                                    // returning true lets the TextureView release the
                                    // SurfaceTexture itself.
                                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                        Log.d("Camera2Preview", "SurfaceTexture destroyed")
                                        camera2Manager.value?.stopCamera()
                                        camera2Manager.value = null
                                        return true
                                    }

                                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                                }
                        }
                    }
                )
            }
        }

        /* layer4 */
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(50.dp)
                .zIndex(4f)
                .background(MaterialTheme.colors.surface.copy(alpha = 0.7f))
        ) {
            // Shown only once the TextureView exists; the panel gets the shared manager, which is
            // created here if none is held.
            textureViewState.value?.let { textureView ->
                AutoMeasureAllCameras(cameraList, getCameraManagerInstance(camera2Manager,context), textureView)
            }
        }

        /* layer3 */
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .zIndex(3f)
                .background(MaterialTheme.colors.surface.copy(alpha = 0.7f))
        ) {
            // Makes sure a manager exists before its text states are read. An empty scan time
            // shows nothing; otherwise the average scan time is shown, followed by the measurement
            // text.
            getCameraManagerInstance(camera2Manager,context)
            Text(
                text = if (camera2Manager.value!!.measurementScanTimeText.value.isEmpty())
                    ""
                else
                    "scantimeMS AVG =${camera2Manager.value!!.measurementScanTimeText.value}${camera2Manager.value!!.measurementText.value}",
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colors.onSurface,
                style = MaterialTheme.typography.body2
            )
        }


    }
}

    /**
     * Lazily creates the manager and stores it in the shared state, so every caller gets the same
     * instance until a stop path clears it.
     */
    private fun getCameraManagerInstance(
        camera2Manager: MutableState<Camera2Manager?>,
        context: Context
    ): Camera2Manager {
        if (camera2Manager.value == null) {
            camera2Manager.value = Camera2Manager(context)
        }
        return camera2Manager.value!!
    }

/**
 * Builds a matrix that maps the whole view rectangle onto the preview buffer rectangle centered in
 * the view, then sets it on the TextureView.
 */
fun applyPreviewTransform(textureView: TextureView, imageSize: android.util.Size) {
    Log.d("Camera2Preview", "applyPreviewTransform: ${imageSize.width} x ${imageSize.height}")
    Log.d("Camera2Preview", "textureView: ${textureView.width} x ${textureView.height}")

    val rotation = textureView.display.rotation
    // Converts the display rotation constant to degrees; any unknown value is treated as 0.
    val orientation = when (rotation) {
        Surface.ROTATION_0 -> 0
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    val viewWidth = textureView.width.toFloat()
    val viewHeight = textureView.height.toFloat()
    val centerX = viewWidth / 2f
    val centerY = viewHeight / 2f

    val viewRect = RectF(0f, 0f, viewWidth, viewHeight)
    // At 0 or 180 degrees the width and height are swapped, so a 1920x1080 preview gives a
    // 1080x1920 rectangle that matches a portrait view.
    val bufferRect = if (orientation == 90 || orientation == 270) {
        RectF(0f, 0f, imageSize.width.toFloat(), imageSize.height.toFloat())
    } else {
        RectF(0f, 0f, imageSize.height.toFloat(), imageSize.width.toFloat())
    }

    val scale = minOf(viewWidth / imageSize.height.toFloat(), viewHeight / imageSize.width.toFloat())
    // Centers the buffer rectangle on the view; for example, with a 1080x2000 view and a 1080x1920
    // buffer, the offset is (0, 40).
    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())

    val matrix = android.graphics.Matrix()
    // FILL scales each axis independently. In the example above, y is scaled by 1920/2000 = 0.96
    // and shifted down 40, so the preview is inset vertically while x stays 1:1.
    matrix.setRectToRect(viewRect, bufferRect, android.graphics.Matrix.ScaleToFit.FILL)

    textureView.setTransform(matrix)
}
