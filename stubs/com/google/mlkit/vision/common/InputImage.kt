// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: ML Kit runs only on a device
// (native Android libraries and Play services' runtime). It keeps the luminance of a YUV_420_888
// image (plane 0) for the barcode and text stand-ins.
package com.google.mlkit.vision.common

import android.media.Image

/**
 * Built only through fromMediaImage here; ML Kit also has fromBitmap and fromByteBuffer.
 */
class InputImage private constructor(val width: Int, val height: Int, val luminance: ByteArray) {
    companion object {
        /** The camera stand-in gives upright frames only, so rotationDegrees is always 0. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val luminance = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luminance, row * image.width, image.width)
            }
            return InputImage(image.width, image.height, luminance)
        }
    }
}
