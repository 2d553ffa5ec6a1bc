// Stand-in for CameraX's androidx.camera.view.PreviewView (camera-view): a plain view that the
// layout inflates. With no camera device there is no picture, so it draws nothing.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

/**
 * Only the inflation constructor exists, unlike CameraX's PreviewView.
 */
class PreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
