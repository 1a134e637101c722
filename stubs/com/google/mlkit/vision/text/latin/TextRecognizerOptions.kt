// Stand-in for ML Kit's Latin-script TextRecognizerOptions (ML Kit can't be had here): the default
// options; the stand-in recogniser always reads English/Latin text with tesseract.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
