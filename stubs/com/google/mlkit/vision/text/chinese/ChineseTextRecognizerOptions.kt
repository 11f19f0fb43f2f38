// Stand-in for ML Kit's chinese text recogniser options (see ../TextRecognition.kt): tesseract "chi_sim".
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "chi_sim"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
