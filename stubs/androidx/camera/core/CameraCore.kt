// Stand-in for CameraX's androidx.camera.core (camera-core): CameraX needs a camera device, which
// this machine doesn't have. Only the members that MainActivity calls are here; the frames come
// from androidx.camera.lifecycle.ProcessCameraProvider.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/** Marks the use of ImageProxy.image, which hands out the camera's own buffer. */
annotation class ExperimentalGetImage

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** What ProcessCameraProvider.bindToLifecycle binds: a Preview or an ImageAnalysis. */
abstract class UseCase

/** The preview shows nothing here: there is no camera picture to draw. */
class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /**
     * The argument is ignored here; in CameraX this connects the preview to the view's surface.
     */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(imageProxy: ImageProxy)
    }

    @Volatile
    internal var executor: Executor? = null
    @Volatile
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** The only strategy here: a frame is handed on only once the one before it is closed. */
    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int)

/** One frame: a YUV_420_888 image whose plane 0 holds the picture's luminance. */
class ImageProxy internal constructor(width: Int, height: Int, luminance: ByteArray) {
    private val closed = CountDownLatch(1)

    val image: Image? = YuvImage(width, height, luminance)
    /**
     * The rotation is always 0 here; CameraX reports each frame's real rotation.
     */
    val imageInfo = ImageInfo(0)

    fun close() = closed.countDown()

    internal fun awaitClose() = closed.await()

    private class YuvImage(
        private val width: Int,
        private val height: Int,
        luminance: ByteArray
    ) : Image() {
        private val chroma = ByteArray(((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }
        private val planes = arrayOf<Plane>(
            BytePlane(luminance, width),
            BytePlane(chroma, (width + 1) / 2),
            BytePlane(chroma, (width + 1) / 2)
        )

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        // The timestamp is always 0 here, unlike a camera frame's.
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    private class BytePlane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    }
}
