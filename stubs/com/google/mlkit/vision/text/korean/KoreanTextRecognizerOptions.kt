// Stand-in for ML Kit's korean text recogniser options (see ../TextRecognition.kt): tesseract "kor".
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "kor"

    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
