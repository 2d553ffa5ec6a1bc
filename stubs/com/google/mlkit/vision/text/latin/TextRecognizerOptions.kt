// Stand-in for ML Kit's Latin-script text recognizer options: ML Kit runs only on a device.
package com.google.mlkit.vision.text.latin

/**
 * No Builder here, unlike ML Kit.
 */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
