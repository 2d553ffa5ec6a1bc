// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle). There
// is no camera device here: the camera "sees" the pictures (PNG or JPEG) in the folder that the
// system property camera.frames names, in name order, and none when it is unset.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.RejectedExecutionException
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
    private var frames: Thread? = null

    /**
     * Here this only stops the frame thread, where CameraX unbinds every use case from its
     * lifecycle.
     */
    fun unbindAll() {
        frames?.interrupt()
        frames = null
    }

    /** Starts handing the pictures, one at a time, to the bound ImageAnalysis's analyzer. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val folder = System.getProperty("camera.frames") ?: return
        val pictures = File(folder).listFiles { file ->
            file.extension.lowercase() in setOf("png", "jpg", "jpeg")
        }?.sortedBy { it.name } ?: return
        frames = thread(isDaemon = true, name = "camera-frames") {
            try {
                for (picture in pictures) {
                    val proxy = frameOf(picture)
                    analysis.executor!!.execute { analysis.analyzer!!.analyze(proxy) }
                    proxy.awaitClose()
                }
            } catch (e: InterruptedException) {
                // Unbound: no more frames.
            } catch (e: RejectedExecutionException) {
                // The analyzer's executor was shut down with its activity.
            }
        }
    }

    private fun frameOf(picture: File): ImageProxy {
        val image = ImageIO.read(picture)
        val luminance = ByteArray(image.width * image.height)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val rgb = image.getRGB(x, y)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                luminance[y * image.width + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
            }
        }
        return ImageProxy(image.width, image.height, luminance)
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /**
         * The future is already complete here; CameraX completes it once camera initialization
         * finishes.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
