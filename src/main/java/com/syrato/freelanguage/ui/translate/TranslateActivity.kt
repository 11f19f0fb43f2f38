/*
 * Runs a text translation screen. The user types text, picks origin and target languages in a
 * separate picker screen, and taps translate to show a result that can be copied or swapped back
 * into the input. Languages are re-read from LanguageRegistry on every resume, so choices made in
 * the picker appear on return. Each network translation runs in a coroutine behind a loading
 * dialog and adds to a shared counter that decides when a full-screen ad is shown. Ads are
 * preloaded on resume and on every translate tap, and the ad shown here is released on destroy.
 */
package com.syrato.freelanguage.ui.translate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import butterknife.BindView
import butterknife.ButterKnife
import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.data.Language
import com.syrato.freelanguage.ui.BaseActivity
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.translate.language.LanguageActivity
import ad.fullscreen.BaseFullScreenAd
import ad.fullscreen.FullScreenAdLoader
import app.ui.dialog.LoadingDialog
import app.translate.language.LanguageManager
import app.util.LanguageRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TranslateActivity : BaseActivity() {

    companion object {
        /**
         * Read from preferences once, when the class loads, with a default of 2, and shared by
         * every instance of this screen.
         */
        var translateInterval = TApp.sp.getInt("translate_interval", 2)
        /**
         * Lives in the companion, so the count carries across instances of this screen for as long
         * as the process runs.
         */
        private var adCounter = 0
    }

    @BindView(R.id.originImgBt)
    lateinit var originImgBt: ImageView

    @BindView(R.id.originNameBt)
    lateinit var originNameBt: TextView

    @BindView(R.id.targetImgBt)
    lateinit var targetImgBt: ImageView

    @BindView(R.id.targetNameBt)
    lateinit var targetNameBt: TextView

    @BindView(R.id.originImg)
    lateinit var originImg: ImageView

    @BindView(R.id.originName)
    lateinit var originName: TextView

    @BindView(R.id.targetImg)
    lateinit var targetImg: ImageView

    @BindView(R.id.targetName)
    lateinit var targetName: TextView

    @BindView(R.id.inputText)
    lateinit var inputText: EditText

    @BindView(R.id.translateResult)
    lateinit var translateResult: TextView

    @BindView(R.id.copy)
    lateinit var copy: TextView

    @BindView(R.id.clearText)
    lateinit var clearText: ImageView

    @BindView(R.id.inputGroup)
    lateinit var inputGroup: Group

    private var interstitialAd: BaseFullScreenAd? = null

    /**
     * These are captured at construction; refreshLanguages reassigns them from the registry.
     */
    private var originLanguage: Language = LanguageRegistry.originLanguage
    private var targetLanguage: Language = LanguageRegistry.targetLanguage
    private var translatedText = ""

    /**
     * One dialog is created per activity and reused for every translation.
     */
    private var loadingDialog = LoadingDialog().apply {
        setMessage("Translating...")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_translate)
        ButterKnife.bind(this)
        bindListeners()
        setupData()
    }

    override fun onDestroy() {
        super.onDestroy()
        interstitialAd?.release()
        interstitialAd = null
    }

    override fun onResume() {
        super.onResume()
        // The picker is started without expecting a result, so re-reading the languages here is
        // how its choice reaches this screen.
        refreshLanguages()
        FullScreenAdLoader.translatedLoader.loadAd()
    }

    /**
     * This runs for the back button and for any other finish call, and updates MainActivity's
     * counters first.
     */
    override fun finish() {
        MainActivity.apply {
            returnCount++
            navigatingInApp = true
        }
        super.finish()
    }

    /**
     * The input group is hidden while the keyboard is up. When the keyboard closes, the group
     * returns and the copy button is shown again if a result exists.
     */
    override fun handleKeyboardVisibility(visible: Boolean) {
        if (visible) {
            inputGroup.visibility = View.GONE
        } else {
            inputGroup.visibility = View.VISIBLE
            if (translateResult.text.isNotEmpty())
                copy.visibility = View.VISIBLE
        }
    }

    private fun updateClearIcon(s: Editable?) {
        s ?: return
        if (s.isNotEmpty())
            clearText.setImageResource(R.mipmap.clear_text_black)
        else
            clearText.setImageResource(R.mipmap.clear_text)
    }

    // Every translateInterval-th translation shows a full-screen ad once the screen is resumed.
    private fun showInterstitialAd() {
        // A zero interval would make the modulo below throw, so any non-positive value is reset to
        // 2.
        if (translateInterval <= 0) translateInterval = 2
        // With an interval of 2, counts 1 and 3 show nothing, and counts 2 and 4 show an ad.
        adCounter++
        if (adCounter % translateInterval == 0) {
            lifecycleScope.launch {
                // Polls every 10 ms. The coroutine belongs to lifecycleScope, so the loop is
                // cancelled if the activity is destroyed while waiting.
                while (!(this@TranslateActivity.lifecycle.currentState == Lifecycle.State.RESUMED && !TApp.startActivityShown)) {
                    delay(10)
                }
                // If the loader holds no ad, the safe call skips showing one.
                interstitialAd = FullScreenAdLoader.translatedLoader.validCurrentAd
                interstitialAd?.show(this@TranslateActivity)
            }
        }
    }

    private fun translate() {
        TApp.firebase.logEvent("text_tran_click", null)
        // Preloads before the input is checked, so even an empty tap starts an ad load.
        FullScreenAdLoader.translatedLoader.loadAd()

        // Empty input leaves the text on display untouched and only clears the stored result.
        if (inputText.text.isEmpty()) {
            toastMessage(getString(R.string.input_translate_content))
            translatedText = ""
            return
        }

        // Compares the registry's languages, not the local fields. When they match, the input is
        // echoed back without the dialog, a network call or an ad count.
        if (LanguageRegistry.originLanguage == LanguageRegistry.targetLanguage) {
            translatedText = inputText.text.toString()
            translateResult.text = translatedText
            copy.visibility = View.VISIBLE
            return
        }

        // Runs in lifecycleScope, so leaving the screen mid-translation cancels the work.
        lifecycleScope.launch {
            loadingDialog.show(supportFragmentManager, "Translating")
            translatedText = LanguageManager
                .translate(inputText.text.toString(), originLanguage.code, targetLanguage.code)
            translateResult.text = translatedText
            // Logged for every completed call, whatever text came back, and each such call also
            // advances the ad counter.
            TApp.firebase.logEvent("text_translate_succ", null)
            showInterstitialAd()
            // The screen may have been left meanwhile, after its state was saved.
            loadingDialog.dismissAllowingStateLoss()

            // The copy button appears only for a non-empty result.
            if (translatedText.isNotEmpty()) {
                copy.visibility = View.VISIBLE
            }
        }
    }

    private fun refreshLanguages() {
        originLanguage = LanguageRegistry.originLanguage
        targetLanguage = LanguageRegistry.targetLanguage

        // Each language appears in two pairs of views, and both pairs must be updated together.
        originImg.setImageResource(originLanguage.imgId)
        originName.text = originLanguage.name

        originImgBt.setImageResource(originLanguage.imgId)
        originNameBt.text = originLanguage.name

        targetImg.setImageResource(targetLanguage.imgId)
        targetName.text = targetLanguage.name

        targetImgBt.setImageResource(targetLanguage.imgId)
        targetNameBt.text = targetLanguage.name

        // When both codes match, the result view mirrors the input, just as translate does.
        if (originLanguage.code == targetLanguage.code) {
            translateResult.text = inputText.text
        }
    }

    private fun openLanguagePicker(isOrigin: Boolean) {
        val intent = Intent(this, LanguageActivity::class.java).apply {
            // Tells the picker which side's language to change.
            putExtra("choose_origin", isOrigin)
        }
        startActivity(intent)
    }

    private fun swapLanguages() {
        // The swap is written only to preferences. For example, origin "fr" and target "de" become
        // origin "de" and target "fr", and a missing key reads as "en".
        val prefs = TApp.sp
        val oLang = prefs.getString("origin_country", "en")
        val tLang = prefs.getString("target_country", "en")
        prefs.edit()
            .putString("origin_country", tLang)
            .putString("target_country", oLang)
            .apply()

        val inText = inputText.text.toString()
        // Read before the setText calls below overwrite either view.
        val outText = translateResult.text

        // The texts trade places only when a result exists; otherwise the input stays.
        if (outText.isNotEmpty()) {
            inputText.setText(outText)
            translateResult.text = inText
        }

        // Re-reads the languages from LanguageRegistry to update the views after the preference
        // swap.
        refreshLanguages()
    }

    private fun setupData() {
        refreshLanguages()
    }

    /**
     * Must run after ButterKnife.bind, because it uses the bound fields.
     */
    private fun bindListeners() {
        findViewById<ImageView>(R.id.back).setOnClickListener(::onBackClick)
        findViewById<ImageView>(R.id.exchange).setOnClickListener(::onExchangeClick)
        findViewById<TextView>(R.id.translate).setOnClickListener(::onTranslateClick)
        originImg.setOnClickListener(::onOriginImageClick)
        originName.setOnClickListener(::onOriginNameClick)
        targetImg.setOnClickListener(::onTargetImageClick)
        targetName.setOnClickListener(::onTargetNameClick)
        clearText.setOnClickListener(::onClearTextClick)

        inputText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Keeps the clear icon dark while there is text and light when the box is empty.
            override fun afterTextChanged(s: Editable?) { updateClearIcon(s) }
        })

        copy.setOnClickListener(::onCopyClick)
        // Lets long results scroll inside the view.
        translateResult.movementMethod = ScrollingMovementMethod.getInstance()
    }

    private fun onTranslateClick(view: View) {
        translate()
    }

    private fun onOriginImageClick(view: View) {
        openLanguagePicker(true)
    }

    private fun onOriginNameClick(view: View) {
        openLanguagePicker(true)
    }

    private fun onTargetImageClick(view: View) {
        openLanguagePicker(false)
    }

    private fun onTargetNameClick(view: View) {
        openLanguagePicker(false)
    }

    private fun onClearTextClick(view: View) {
        // Clearing the text fires the watcher, which switches the icon back.
        inputText.setText("")
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onCopyClick(view: View) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the text on display, not translatedText, so a swapped or echoed result is what
        // gets copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("Translation result", translateResult.text))
        toastMessage("Translation content has been copied")
    }

    private fun onExchangeClick(view: View) {
        swapLanguages()
    }
}
