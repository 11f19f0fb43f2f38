/*
 * Exercises the translate screen: text typed and submitted comes back translated, can be copied,
 * and every second successful translation shows an interstitial counted in show_time. The language
 * pair lives in TApp.sp under origin_country and target_country and is written before the screen
 * opens, because the screen reads it then. Other tests cover a result arriving while the app is in
 * the background, the clear and swap buttons, empty input, equal languages and a pair with no
 * translation.
 */
package com.syrato.freelanguage

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.translate.TranslateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TranslateTest : AppTest() {
    private fun translateScreen(origin: String, target: String): TranslateActivity {
        home()
        // apply() updates the in-memory preferences at once, so the screen opened next already
        // sees the pair.
        TApp.sp.edit().putString("origin_country", origin).putString("target_country", target).apply()
        return tapTo(R.id.translate)
    }

    /**
     * The answer may arrive later, so callers wait on result instead of reading it right after
     * this call.
     */
    private fun TranslateActivity.translate(text: String) {
        (view(R.id.inputText) as EditText).setText(text)
        view(R.id.translate).performClick()
    }

    private val TranslateActivity.result get() = (view(R.id.translateResult) as TextView).text.toString()

    @Test
    fun translatesCopiesAndShowsTheAdEveryIntervalTranslations() {
        val screen = translateScreen("en", "es")
        // The target is shown by its English name, es giving Spanish.
        assertEquals("Spanish", (screen.view(R.id.targetName) as TextView).text)
        settle()
        val shows = TApp.sp.getInt("show_time", 0)
        screen.translate("Hello world")
        settle()
        // Either the Translating dialog is still up or the answer already came; which one depends
        // on how fast the request returns.
        assertTrue(screen.supportFragmentManager.findFragmentByTag("Translating") != null || screen.result.isNotEmpty())
        assertTrue(Host.runUntil { screen.result == "Hola Mundo" })
        assertEquals(View.VISIBLE, screen.view(R.id.copy).visibility)
        screen.view(R.id.copy).performClick()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Hola Mundo", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Translation content has been copied", ShadowToast.getTextOfLatestToast())

        // translateInterval is 2: of two successful translations exactly one shows the interstitial
        screen.translate("Good morning")
        // Waits for the second answer to replace the first before counting shows.
        assertTrue(Host.runUntil { screen.result != "Hola Mundo" })
        settle()
        assertEquals(shows + 1, TApp.sp.getInt("show_time", 0))
    }

    @Test
    fun aTranslationEndingWhileTheAppIsAwayClosesItsDialog() {
        val screen = translateScreen("en", "es")
        screen.translate("Hello world")
        Host.leave()
        assertTrue(Host.runUntil { screen.result == "Hola Mundo" })
        Host.comeBack()
        settle()
        assertEquals(null, screen.supportFragmentManager.findFragmentByTag("Translating"))
    }

    @Test
    fun clearSwapEmptySameLanguageAndMissingPair() {
        val screen = translateScreen("en", "es")
        val input = screen.view(R.id.inputText) as EditText
        val clear = screen.view(R.id.clearText) as ImageView
        input.setText("Hello")
        // The clear icon is the black version while there is text and the plain one once the input
        // is empty.
        assertEquals(R.mipmap.clear_text_black, shadowOf(clear.drawable).createdFromResId)
        clear.performClick()
        assertEquals("", input.text.toString())
        assertEquals(R.mipmap.clear_text, shadowOf(clear.drawable).createdFromResId)

        // swap exchanges the stored pair and the texts
        screen.translate("Hello world")
        assertTrue(Host.runUntil { screen.result == "Hola Mundo" })
        // Swap also moves the result into the input and the input into the result.
        screen.view(R.id.exchange).performClick()
        assertEquals("es", TApp.sp.getString("origin_country", null))
        assertEquals("en", TApp.sp.getString("target_country", null))
        assertEquals("Hola Mundo", input.text.toString())
        assertEquals("Hello world", screen.result)

        // empty input: a toast, no request
        input.setText("")
        // Empty input shows a toast and sends no request, so no Translating dialog is added.
        screen.view(R.id.translate).performClick()
        settle()
        assertEquals(screen.getString(R.string.input_translate_content), ShadowToast.getTextOfLatestToast())
        assertEquals(null, screen.supportFragmentManager.findFragmentByTag("Translating"))

        // the same language on both sides echoes the input
        TApp.sp.edit().putString("target_country", "es").apply()
        // No waiting here: with equal languages the input comes back at once.
        screen.translate("Buenos días")
        assertEquals("Buenos días", screen.result)

        // a pair apertium lacks ends with an empty result
        TApp.sp.edit().putString("origin_country", "en").putString("target_country", "fr").apply()
        // The pair is read when the screen opens, so the screen is left and reopened after the
        // target changes to fr.
        screen.view(R.id.back).performClick()
        assertTrue(Host.runUntil { Host.top !is TranslateActivity })
        val again = tapTo<TranslateActivity>(R.id.translate)
        again.translate("Hello")
        settle()
        // The missing pair leaves the result empty and the screen open.
        assertEquals("", again.result)
        assertFalse(again.isFinishing)
    }
}
