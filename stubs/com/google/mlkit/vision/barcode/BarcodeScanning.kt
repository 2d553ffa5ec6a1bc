// Stand-in for ML Kit's barcode scanning (com.google.mlkit.vision.barcode): ML Kit runs only on a
// device. The barcodes are decoded from the image's luminance by ZXing (com.google.zxing:core).
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class Barcode internal constructor(val rawValue: String?)

class BarcodeScanner internal constructor() {
    /** Gives the barcodes found, an empty list where there are none. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        // ZXing decodes one barcode here, whereas ML Kit reports every barcode it finds.
        val result = MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)
        )
        Tasks.forResult(listOf(Barcode(result.text)))
    } catch (e: NotFoundException) {
        Tasks.forResult(emptyList())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}
