// Stand-in for ML Kit's text recognition (com.google.mlkit.vision.text): ML Kit runs only on a
// device. The text is read by Debian's tesseract-ocr from the image's luminance, written as a PGM
// file; paragraphs (blank-line separated) become blocks and their lines become lines.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

class Text internal constructor(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)

    /**
     * Lines carry only text here, without the bounding boxes, corner points and elements that ML
     * Kit gives.
     */
    class Line internal constructor(val text: String)
}

class TextRecognizer internal constructor() {
    /** Gives the text read, empty where there is none; a failed tesseract run fails the task. */
    fun process(image: InputImage): Task<Text> {
        val pgm = File.createTempFile("frame", ".pgm")
        return try {
            pgm.writeBytes("P5\n${image.width} ${image.height}\n255\n".toByteArray() + image.luminance)
            val tesseract = ProcessBuilder("tesseract", pgm.path, "stdout").start()
            val output = tesseract.inputStream.bufferedReader().readText()
            val error = tesseract.errorStream.bufferedReader().readText()
            if (tesseract.waitFor() != 0) throw IOException("tesseract failed: $error")
            val blocks = output.split(Regex("\\n\\s*\\n"))
                .map { paragraph -> paragraph.lines().filter { it.isNotBlank() }.map { Text.Line(it.trim()) } }
                .filter { it.isNotEmpty() }
                .map { Text.TextBlock(it) }
            Tasks.forResult(Text(output.trim(), blocks))
        } catch (e: Exception) {
            Tasks.forException(e)
        } finally {
            pgm.delete()
        }
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
