// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), which no registry here
// serves in a version this build can link. It hands on to Debian's tesseract: `process` writes the
// bitmap to a PNG and runs `tesseract <png> - -l <lang> tsv`; the words, with their boxes, are
// grouped by block and line. A language whose tesseract data is not installed fails with
// MlKitException.UNAVAILABLE.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

/** The options of one recogniser: which tesseract language it reads. */
interface TextRecognizerOptionsInterface {
    val tesseractLanguage: String
}

class Text(val textBlocks: List<TextBlock>) {
    val text: String = textBlocks.joinToString("\n") { it.text }

    class TextBlock(val lines: List<Line>) {
        val text: String = lines.joinToString("\n") { it.text }
    }

    class Line(val elements: List<Element>) {
        val text: String = elements.joinToString(" ") { it.text }
    }

    class Element(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer(options.tesseractLanguage)
}

class TextRecognizer internal constructor(private val language: String) : LifecycleEventObserver {
    private val executor = Executors.newSingleThreadExecutor()
    private val installedLanguages by lazy { run("--list-langs").lines().drop(1).map { it.trim() } }

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        if (language !in installedLanguages) {
            throw MlKitException("Text recognition model for $language is not installed", MlKitException.UNAVAILABLE)
        }
        val file = File.createTempFile("ocr", ".png")
        try {
            val bitmap = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
                image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
                Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true
            )
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            parse(run(file.path, "-", "-l", language, "tsv"))
        } finally {
            file.delete()
        }
    }

    /** TSV columns: level page block paragraph line word left top width height conf text. */
    private fun parse(tsv: String): Text {
        val words = tsv.lines().drop(1).map { it.split("\t") }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.values.map { blockWords ->
            Text.TextBlock(blockWords.groupBy { it[3] to it[4] }.values.map { lineWords ->
                Text.Line(lineWords.map {
                    val (left, top, width, height) = it.subList(6, 10).map(String::toInt)
                    Text.Element(it[11], Rect(left, top, left + width, top + height))
                })
            })
        }
        return Text(blocks)
    }

    private fun run(vararg args: String): String {
        val process = ProcessBuilder(listOf("tesseract") + args).start()
        val output = process.inputStream.bufferedReader().readText()
        val error = process.errorStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw MlKitException("tesseract: ${error.trim()}", 13)
        return output
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) close()
    }

    fun close() {
        executor.shutdown()
    }
}
