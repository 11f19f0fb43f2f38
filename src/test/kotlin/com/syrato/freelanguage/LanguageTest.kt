/*
 * Tests the language chooser, reached from home through the translate screen's origin name, with
 * the pair fixed to en and es. rows settles the looper and casts the holder at every adapter
 * position, so all rows must be laid out; row finds a holder by its displayed name. The tests
 * cover listing, case-insensitive search, side selection, exchange and picking a language, and
 * downloading and deleting a pack through LanguageManager, with readiness read from the shared
 * LanguageRegistry entries.
 */
package com.syrato.freelanguage

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.translate.language.LanguageManager
import app.util.LanguageRegistry
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.translate.TranslateActivity
import com.syrato.freelanguage.ui.translate.language.LanguageActivity
import com.syrato.freelanguage.ui.translate.language.LanguageActivity.LanguageViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguageTest : AppTest() {
    private fun languageScreen(): LanguageActivity {
        home()
        // Set before the translate screen opens, so it and the chooser read en as origin and es as
        // target.
        TApp.sp.edit().putString("origin_country", "en").putString("target_country", "es").apply()
        tapTo<TranslateActivity>(R.id.translate)
        // Tapping the origin name opens the chooser with the origin as the selected side.
        return tapTo(R.id.originName)
    }

    private fun LanguageActivity.rows(): List<LanguageViewHolder> {
        settle()
        val list = view(R.id.countries) as RecyclerView
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as LanguageViewHolder }
    }

    private fun LanguageActivity.row(name: String) = rows().first { it.nameText.text == name }

    @Test
    fun listsSearchesMovesTheSelectionAndPicksALanguage() {
        val screen = languageScreen()
        // The registry holds two languages here, listed as English then Spanish.
        assertEquals(LanguageRegistry.languages.size, screen.rows().size)
        assertEquals(listOf("English", "Spanish"), screen.rows().map { it.nameText.text.toString() })
        // The state drawable of the ready English row carries a null bitmap.
        assertNull((screen.row("English").stateImg.drawable as BitmapDrawable).bitmap)

        val search = screen.view(R.id.searchEt) as EditText
        // Matching ignores case: "SPA" finds Spanish and "En" finds only English.
        search.setText("SPA")
        assertEquals(listOf("Spanish"), screen.rows().map { it.nameText.text.toString() })
        search.setText("En")
        assertEquals(listOf("English"), screen.rows().map { it.nameText.text.toString() })
        // Clearing the query brings back both rows.
        search.setText("")
        assertEquals(2, screen.rows().size)

        val selected = screen.view(R.id.selectedName) as TextView
        assertEquals("English", selected.text)
        // Tapping the target name makes the target the selected side.
        screen.view(R.id.targetName).performClick()
        assertEquals("Spanish", selected.text)
        // exchange swaps the sides and keeps Spanish selected, now as the origin
        screen.view(R.id.exchange).performClick()
        assertEquals("Spanish", selected.text)
        assertEquals("English", (screen.view(R.id.targetName) as TextView).text)

        // a ready language becomes the selected side, the other side is kept as shown, and the screen closes
        screen.row("English").itemView.performClick()
        assertTrue(Host.runUntil { Host.top is TranslateActivity })
        // After the exchange the target was English, and picking English for the selected origin
        // stores en on both sides.
        assertEquals("en", TApp.sp.getString("origin_country", null))
        assertEquals("en", TApp.sp.getString("target_country", null))
        assertEquals("English", (Host.top.view(R.id.targetName) as TextView).text)
    }

    @Test
    fun downloadsAndDeletesALanguagePack() {
        // Deleting the es model first means the chooser opens with Spanish needing a download.
        LanguageManager.deleteModel("es")
        val screen = languageScreen()
        // available is -1 while the pack is missing, with the download icon and hint shown, and 1
        // once it is ready, with the delete icon.
        assertTrue(Host.runUntil { LanguageRegistry.languages["es"]!!.available == -1 })
        assertEquals(View.VISIBLE, screen.view(R.id.downloadHint).visibility)
        assertEquals(R.mipmap.language_download, shadowOf(screen.row("Spanish").stateImg.drawable).createdFromResId)

        // A tap on the download icon starts the download; the icon then changes to delete and the
        // hint hides.
        screen.row("Spanish").stateImg.performClick()
        assertTrue(Host.runUntil { LanguageRegistry.languages["es"]!!.available == 1 })
        assertEquals(R.mipmap.language_del, shadowOf(screen.row("Spanish").stateImg.drawable).createdFromResId)
        assertEquals(View.GONE, screen.view(R.id.downloadHint).visibility)

        // Tapping the delete icon asks for confirmation, and the positive button deletes the pack.
        screen.row("Spanish").stateImg.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.runUntil { LanguageRegistry.languages["es"]!!.available == -1 })
        assertEquals(View.VISIBLE, screen.view(R.id.downloadHint).visibility)
    }
}
