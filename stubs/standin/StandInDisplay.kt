// Stand-in for the phone's display under Robolectric: there a TextureView never gets a hardware
// layer, so nothing makes its surface available. showPreview() does what the display would.
package standin

import android.app.Activity
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

/** Gives the activity's TextureView a SurfaceTexture and tells its listener, as a shown view gets. */
fun showPreview(activity: Activity): TextureView {
    val textureView = findTextureView(activity.window.decorView)!!
    val texture = SurfaceTexture(0)
    textureView.setSurfaceTexture(texture)
    textureView.surfaceTextureListener?.onSurfaceTextureAvailable(texture, textureView.width, textureView.height)
    return textureView
}

private fun findTextureView(view: View): TextureView? = when (view) {
    is TextureView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTextureView(view.getChildAt(it)) }
    else -> null
}
