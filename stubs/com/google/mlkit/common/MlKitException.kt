// Stand-in for ML Kit's exception type (see ../vision/text/TextRecognition.kt).
package com.google.mlkit.common

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        const val UNAVAILABLE = 14
    }
}
