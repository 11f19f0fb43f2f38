/*
 * Runs a camera screen that takes or picks a photo, reads its text with ML Kit and paints
 * translated words over the picture. onCreate binds the views, waits for the preview to be laid
 * out and starts CameraX. A capture saved to a cache JPEG, or a picked Uri, goes through showImage
 * into sourceBitmap, turned upright by its EXIF orientation. OK runs recognition off the main
 * thread; success draws translations on a copy, and failure leads to an ad or an alert. The views
 * and the recognizer both rely on originLanguage and targetLanguage, which updateLanguageViews
 * reloads on each resume.
 */
package com.syrato.freelanguage.ui.translate

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextPaint
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.Group
import androidx.exifinterface.media.ExifInterface
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import butterknife.BindView
import butterknife.ButterKnife

import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar

import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.ui.BaseActivity
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.translate.language.LanguageActivity

import ad.fullscreen.BaseFullScreenAd
import ad.fullscreen.FullScreenAdListener
import ad.fullscreen.FullScreenAdLoader
import app.ui.dialog.LoadingDialog
import app.translate.language.LanguageManager
import app.util.LanguageRegistry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File

class CameraActivity : BaseActivity() {
    companion object {
        /**
         * True from the moment the picker is launched until its result arrives in onPictureChosen;
         * isChooseImage exposes that window outside the instance.
         */
        private var chooseImage = false
        fun isChooseImage() = chooseImage
    }
    /**
     * onCreate sets up ImmersionBar itself, hiding the navigation bar and using light status bar
     * text.
     */
    override fun isImmersionEnabled() = false
    @BindView(R.id.previewView)
    lateinit var previewView: PreviewView

    @BindView(R.id.back)
    lateinit var back: ImageView

    @BindView(R.id.cameraGroup)
    lateinit var cameraGroup: Group

    @BindView(R.id.photoGroup)
    lateinit var photoGroup: Group

    @BindView(R.id.image)
    lateinit var image: ImageView

    @BindView(R.id.language)
    lateinit var language: Group

    @BindView(R.id.originImg)
    lateinit var originImg: ImageView

    @BindView(R.id.originName)
    lateinit var originName: TextView

    @BindView(R.id.targetImg)
    lateinit var targetImg: ImageView

    @BindView(R.id.targetName)
    lateinit var targetName: TextView

    private var camera: CameraControl? = null
    /**
     * Null until startCamera builds it; takePicture returns without doing anything while it is
     * null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var choosePictureLauncher: ActivityResultLauncher<Void>
    /**
     * The upright photo being shown. resetCapture recycles and clears it, and onDestroy recycles
     * it.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * onOkClick checks isAdded, so a second tap while it is showing does not start another
     * recognition.
     */
    private val recognizeDialog = LoadingDialog().apply {
        setMessage("Recognizing...")
    }
    /**
     * Set once the translated image is on screen, so the next OK tap closes the screen; showImage
     * sets it back to false.
     */
    private var resultShown = false

    /**
     * One client per origin language code, created lazily by the recognizer getter.
     */
    private val recognizers = HashMap<String, TextRecognizer>()

    /**
     * Built on first use for each origin language, so that after a swap or a pick the client reads
     * the new origin's script.
     */
    val recognizer: TextRecognizer get() = recognizers.getOrPut(originLanguage.code) {
        // "zh", "ja", "ko" and "sa" get script-specific clients; every other code falls back to
        // the default Latin options.
        val recognizer = when (originLanguage.code) {
            "zh" -> TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            "ja" -> TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
            "ko" -> TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
            "sa" -> TextRecognition.getClient(DevanagariTextRecognizerOptions.Builder().build())
            else -> TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        }
        // The getter can run on the IO thread through recognizeCapturedBitmap, and
        // Lifecycle.addObserver must be called on the main thread, so the observer is added from
        // lifecycleScope's main dispatcher.
        lifecycleScope.launch {
            lifecycle.addObserver(recognizer)
        }
        recognizer
    }
    /**
     * Read once at construction and replaced by updateLanguageViews on each resume and after a
     * swap.
     */
    private var originLanguage = LanguageRegistry.originLanguage
    private var targetLanguage = LanguageRegistry.targetLanguage
    private var interstitialAd: BaseFullScreenAd? = null

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onOriginImageClick(v: View) {
        openLanguageActivity(true)
    }

    private fun onOriginNameClick(v: View) {
        openLanguageActivity(true)
    }

    private fun onTargetImageClick(v: View) {
        openLanguageActivity(false)
    }

    private fun onTargetNameClick(v: View) {
        openLanguageActivity(false)
    }

    private fun onExchangeClick(v: View) {
        swapLanguages()
    }

    private fun onCaptureClick(v: View) {
        takePicture()
    }

    /**
     * The flag is set before launch so it is already true while the picker activity is in front.
     */
    private fun onPictureClick(v: View) {
        chooseImage = true
        choosePictureLauncher.launch(null)
    }

    /**
     * uri is null when the picker was cancelled, and showImage then returns, leaving the camera
     * views as they were.
     */
    private fun onPictureChosen(uri: Uri?) {
        chooseImage = false
        showImage(false, uri)
    }

    private fun onCancelClick(v: View) {
        resetCapture()
    }

    /**
     * There are three cases: a result is already shown, so close; recognition is idle, so start
     * it; or the dialog is up, so ignore the tap.
     */
    private fun onOkClick(v: View) {
        if (resultShown) {
            finish()
        } else if (!recognizeDialog.isAdded) {
            TApp.firebase.logEvent("picture_confirm", null)
            recognizeDialog.show(supportFragmentManager, "RecognizeTextDialog")
            // Bitmap wrapping and starting the ML Kit task run on IO; the task's listeners are
            // delivered back on the main thread.
            lifecycleScope.launch(Dispatchers.IO) {
                recognizeCapturedBitmap()
            }
        }
    }

    private fun recognizeCapturedBitmap() {
        try {
            // A null sourceBitmap, for example from a failed decode, throws here and is routed to
            // failedRecognize. Rotation 0: showImage already turned the bitmap upright.
            val image = InputImage.fromBitmap(sourceBitmap!!, 0)
            recognizeImage(image)
        } catch (e: Exception) {
            failedRecognize()
        }
    }

    /**
     * Returns to live camera mode. The photo bitmap is freed first, and the camera is bound again
     * because the preview may have stopped while the photo was shown.
     */
    private fun resetCapture() {
        cameraGroup.visibility = View.VISIBLE
        photoGroup.visibility = View.GONE
        language.visibility = View.VISIBLE
        sourceBitmap?.recycle()
        sourceBitmap = null
        startCamera()
    }

    /**
     * Returns the ML Kit Task. Listeners added without an executor run on the main thread, so both
     * callbacks can touch views.
     */
    fun recognizeImage(inputImage: InputImage) = recognizer
        .process(inputImage)
        .addOnSuccessListener(this::onTextRecognized)
        .addOnFailureListener(this::onRecognizeFailure)

    /**
     * Any exception thrown while drawing the result, such as a null bounding box, falls back to
     * the ordinary failure path.
     */
    private fun onTextRecognized(visionText: Text) {
        try {
            successRecognize(visionText)
        } catch (e: Exception) {
            e.printStackTrace()
            failedRecognize()
        }
    }

    private fun onRecognizeFailure(exception: Exception) {
        // UNAVAILABLE means the recognition model is not on the device yet. That case only
        // dismisses the dialog and shows a toast, with no failure alert and no ad.
        val mlKitException = exception as? MlKitException
        if (mlKitException != null
            && mlKitException.errorCode == MlKitException.UNAVAILABLE
        ) {
            recognizeDialog.dismissAllowingStateLoss()
            TApp.firebase.logEvent("ocr_no_model", null)
            toastMessage("Waiting for text recognition model to be downloaded")
        } else {
            failedRecognize()
        }
    }

    /**
     * Takes the larger of the two ratios so the scaled bitmap covers the whole preview. For
     * example, a 3000x4000 bitmap on a 1080x1920 preview gives 0.36 and 0.48, so 0.48 is used and
     * the size becomes 1440x1920.
     */
    fun scaleBitmapToPreview(bitmap: Bitmap?) {
        if (bitmap == null) return
        val wid = bitmap.width
        val hei = bitmap.height
        val widScale: Float = previewView.width * 1.0f / wid
        val heiScale: Float = previewView.height * 1.0f / hei
        val scale = Math.max(widScale, heiScale)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        Bitmap.createBitmap(
            bitmap, 0, 0, wid, hei, matrix, false
        )
    }

    fun successRecognize(visionText: Text) {
        TApp.firebase.logEvent("ocr_succ", null)
        // The branch is taken when either the full text or the block list is non-empty; the else
        // branch handles a photo with no text found.
        if (visionText.text.isNotEmpty() || visionText.textBlocks.isNotEmpty()) {
            val paragraph = visionText.textBlocks[0]
            val lines = paragraph.lines[0]
            val words = lines.elements[0]
            val word = words.text
            // Drawing goes onto a mutable ARGB_8888 copy, because Canvas needs a mutable bitmap
            // and sourceBitmap must stay untouched in case of a retry.
            val translateBitmap =
                sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
            val bitmapCanvas = Canvas(translateBitmap)
            bitmapCanvas.drawBitmap(translateBitmap, 0f, 0f, null)
            val textPaint = TextPaint().apply {
                isAntiAlias = true
            }
            GlobalScope.launch(Dispatchers.Main) {
                // Draw each translated element at the position of its source text
                visionText.textBlocks.forEach {
                    for (line in it.lines) {
                        for (element in line.elements) {
                            val translateText = LanguageManager.translate(
                                element.text,
                                originLanguage.code,
                                targetLanguage.code
                            )
                            val rect = element.boundingBox!!
                            // The text size is the box height in pixels. For a box with top 100
                            // and bottom 140, the size is 40, and drawText uses y = 100 as the
                            // baseline, so the translation sits just above the box.
                            val adjustTextSize = (rect.bottom - rect.top)
                            textPaint.textSize = adjustTextSize.toFloat()
                            textPaint.color = Color.parseColor("#E04247")
                            bitmapCanvas.drawText(
                                translateText,
                                rect.left.toFloat(),
                                rect.top.toFloat(),
                                textPaint
                            )
                            // Translucent band drawn over the upper part of the text box
                            textPaint.color = Color.parseColor("#66FFFFFF")
                            // The box is modified in place. With a height of 40, 40/6 is 6 in
                            // integer division, so the bottom becomes 106 and the top becomes 100
                            // - 30 = 70, giving a band from 70 to 106.
                            rect.bottom = rect.top + adjustTextSize / 6
                            rect.top -= adjustTextSize / 6 * 5
                            bitmapCanvas.drawRect(rect, textPaint)
                        }
                    }
                }
                // These run after every element is drawn. The finished copy replaces the preview
                // image, and hiding the language group stops the languages being changed for a
                // translation already made.
                image.setImageBitmap(translateBitmap)
                recognizeDialog.dismissAllowingStateLoss()
                TApp.firebase.logEvent("ocr_translate_succ", null)
                // Passing false means no failure alert follows the ad.
                show_ad(false)
                resultShown = true
                language.visibility = View.GONE
            }
        } else {
            toastMessage("Text not recognized")
            TApp.firebase.logEvent("ocr_no_text", null)
            recognizeDialog.dismissAllowingStateLoss()
        }
    }

    /**
     * The boolean extra tells LanguageActivity which side is being chosen; the choice shows up
     * here through updateLanguageViews in onResume.
     */
    private fun openLanguageActivity(isOriginLanguage: Boolean) {
        Intent(this, LanguageActivity::class.java).apply {
            putExtra("choose_origin", isOriginLanguage)
        }.also {
            startActivity(it)
        }
    }

    /**
     * Each capture overwrites the same cache file, and showImage(true) reads that same name back.
     */
    private fun takePicture() {
        val imageCapture = imageCapture ?: return
        val photoFile = File(
            cacheDir,
            "Translate_pic.jpg"
        )
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        imageCapture
            .takePicture(
                outputOptions, ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onError(exc: ImageCaptureException) {
                        // do nothing
                    }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        showImage(true)
                    }
                })
    }

    /**
     * Swaps the two stored codes, each defaulting to "en", then reloads the languages. The next
     * recognizer access therefore uses the new origin's client.
     */
    private fun swapLanguages() {
        val tempOrigin = TApp.sp.getString("origin_country", "en")
        val tempTarget = TApp.sp.getString("target_country", "en")
        TApp.sp.edit().putString("origin_country", tempTarget)
            .putString("target_country", tempOrigin).apply()
        updateLanguageViews()
    }

    private fun updateLanguageViews() {
        originLanguage = LanguageRegistry.originLanguage
        targetLanguage = LanguageRegistry.targetLanguage
        originImg.setImageResource(originLanguage.imgId)
        originName.text = originLanguage.name
        targetImg.setImageResource(targetLanguage.imgId)
        targetName.text = targetLanguage.name
    }

    /**
     * ButterKnife.bind must come before initView, which uses the bound views. The launcher is
     * registered here because registerForActivityResult has to be called before the activity
     * reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .statusBarDarkFont(false, 0.2f)
            .init()
        setContentView(R.layout.activity_camera)
        ButterKnife.bind(this)
        initView()
        // The loop polls every 10 ms until the preview has a width, because startCamera sizes the
        // capture from the preview's width and height.
        lifecycleScope.launch(Dispatchers.IO) {
            // Wait until the preview has been laid out before starting the camera
            while (previewView.width == 0) {
                delay(10)
            }
            startCamera()
        }
        choosePictureLauncher = registerForActivityResult(ChoosePicture()) {
            onPictureChosen(it)
        }
    }

    /**
     * Releases the ad, unregisters the picker launcher and recycles the current photo.
     */
    override fun onDestroy() {
        super.onDestroy()
        interstitialAd?.release()
        interstitialAd = null
        choosePictureLauncher.unregister()
        sourceBitmap?.recycle()
    }

    /**
     * Every exit goes through here, including back, OK after a result and Cancel in the failure
     * alert, so MainActivity's counters are updated on each of them.
     */
    override fun finish() {
        MainActivity.returnCount++
        MainActivity.navigatingInApp = true
        super.finish()
    }

    override fun onResume() {
        super.onResume()
        updateLanguageViews()
    }

    /**
     * The capture is built at the preview's size and rotation. unbindAll before binding keeps a
     * rebind from resetCapture from stacking use cases; whether the bind succeeds or throws, the
     * camera controls and back button are shown.
     */
    private fun startCamera() {
        imageCapture = ImageCapture.Builder()
            .setTargetRotation(previewView.display.rotation)
            .setTargetResolution(Size(previewView.width, previewView.height))
            .build()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview,
                    imageCapture
                ).cameraControl
                cameraGroup.visibility = View.VISIBLE
                back.visibility = View.VISIBLE
            } catch (e: Exception) {
                cameraGroup.visibility = View.VISIBLE
                back.visibility = View.VISIBLE
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Reads the current languages into the views and connects every button to its handler.
     */
    private fun initView() {
        updateLanguageViews()
        back.setOnClickListener(this::onBackClick)
        originImg.setOnClickListener(this::onOriginImageClick)
        originName.setOnClickListener(this::onOriginNameClick)
        targetImg.setOnClickListener(this::onTargetImageClick)
        targetName.setOnClickListener(this::onTargetNameClick)
        findViewById<ImageView>(R.id.exchange).setOnClickListener(this::onExchangeClick)
        findViewById<ImageView>(R.id.capture).setOnClickListener(this::onCaptureClick)
        findViewById<ImageView>(R.id.picture).setOnClickListener(this::onPictureClick)
        findViewById<ImageView>(R.id.cancel).setOnClickListener(this::onCancelClick)
        findViewById<ImageView>(R.id.ok).setOnClickListener(this::onOkClick)
    }

    /**
     * Waits until the activity is resumed and TApp.startActivityShown is false before showing the
     * OCR ad. When back is true, the failure alert follows once the ad is dismissed or fails to
     * show. If no ad is ready, nothing happens.
     */
    private fun show_ad(back: Boolean) {
        lifecycleScope.launch {
            while (!(lifecycle.currentState == Lifecycle.State.RESUMED && !TApp.startActivityShown)) {
                delay(10)
            }
            interstitialAd = FullScreenAdLoader.ocrLoader.validCurrentAd
            interstitialAd?.show(
                this@CameraActivity,
                object : FullScreenAdListener() {
                    override fun onDismissed() {
                        if (back) {
                            error_to_show()
                        }
                    }

                    override fun onShown() {
                        // Once the current ad is used or has failed, the loader is asked for the
                        // next one.
                        FullScreenAdLoader.ocrLoader.loadAd()
                    }

                    override fun onShowFailed(errorCode: Int, reason: String) {
                        FullScreenAdLoader.ocrLoader.loadAd()
                        if (back) {
                            error_to_show()
                        }
                    }
                })
        }
    }

    /**
     * Uses the same wait as show_ad. The alert cannot be cancelled, so the user must choose
     * between trying again, which returns to camera mode, and closing the screen.
     */
    private fun error_to_show() {
        lifecycleScope.launch {
            while (!(lifecycle.currentState == Lifecycle.State.RESUMED && !TApp.startActivityShown)) {
                delay(10)
            }
            AlertDialog.Builder(this@CameraActivity)
                .setTitle("Text recognized failed")
                .setMessage("The text cannot be recognized, or the language is not recognized")
                .setPositiveButton(
                    "Try again"
                ) { _, _ ->
                    resetCapture()
                }
                .setCancelable(false)
                .setNegativeButton(
                    "Cancel"
                ) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                    finish()
                }.create().show()
        }
    }

    /**
     * When an ad is ready, it is shown first and the alert comes after it; otherwise the alert
     * appears straight away.
     */
    private fun failedRecognize() {
        recognizeDialog.dismissAllowingStateLoss()
        if (FullScreenAdLoader.ocrLoader.validCurrentAd == null) {
            error_to_show()
        } else {
            show_ad(true)
        }
    }

    /**
     * Switches to photo mode and sets sourceBitmap from the cache file or the Uri. If decoding
     * returns null, sourceBitmap stays null and recognizeCapturedBitmap later sends the user to
     * the failure path. Any exception puts the camera views back.
     */
    fun showImage(isCamera: Boolean, uri: Uri? = null) {
        resultShown = false
        if (uri == null && !isCamera) return
        try {
            cameraGroup.visibility = View.GONE
            photoGroup.visibility = View.VISIBLE
            if (isCamera) {
                val filepath = File(cacheDir, "Translate_pic.jpg")
                sourceBitmap = BitmapFactory.decodeFile(
                    filepath.absolutePath
                )?.upright(ExifInterface(filepath).rotationDegrees)
                image.setImageBitmap(sourceBitmap)
            } else {
                // The stream is opened twice because decodeStream uses up the first one, so the
                // EXIF rotation is read from a fresh stream.
                sourceBitmap = contentResolver.openInputStream(uri!!)?.use { BitmapFactory.decodeStream(it) }
                    ?.upright(contentResolver.openInputStream(uri)!!.use { ExifInterface(it).rotationDegrees })
                scaleBitmapToPreview(sourceBitmap)
                image.setImageBitmap(sourceBitmap)
            }
        } catch (e: Exception) {
            cameraGroup.visibility = View.VISIBLE
            photoGroup.visibility = View.GONE
        }
    }

    /** A photo's pixels are stored as the sensor saw them; its orientation tag says how to turn them. */
    private fun Bitmap.upright(degrees: Int): Bitmap = if (degrees == 0) this else
        Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees.toFloat()) }, true)

    class ChoosePicture : ActivityResultContract<Void, Uri?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            var intent = Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            val pkm: PackageManager = context.packageManager
            if (pkm.resolveActivity(intent, 0) == null) {
                intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
            }
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return if (resultCode != Activity.RESULT_OK || intent == null) null else intent.data
        }
    }

}
