/*
 * Runs the settings screen, where each row starts another app or screen: a share sheet, an email
 * app, the store listing or PrivacyActivity, while back closes the activity. onCreate sets the
 * layout before setupClickListeners, since the lookups there need the inflated views. The share,
 * feedback and update actions catch the exception startActivity throws when no app handles the
 * intent, and tell the user with a toast instead of crashing.
 */
package com.syrato.freelanguage.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.syrato.freelanguage.R

class SettingsActivity : BaseActivity() {
    private fun onShareClick(view: View?) {
        shareApp()
    }

    private fun onFeedbackClick(view: View?) {
        sendFeedbackEmail()
    }

    private fun onUpdateClick(view: View?) {
        openStoreForUpdate()
    }

    private fun onPrivacyClick(view: View?) {
        val intent = Intent(this, PrivacyActivity::class.java)
        startActivity(intent)
    }


    private fun onBackClick(view: View?) {
        finish()
    }

    fun sendFeedbackEmail() {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            // ACTION_SENDTO with a bare mailto: URI lets only email apps answer; the recipient
            // goes in EXTRA_EMAIL as an array.
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
            startActivity(intent)
        } catch (e: Exception) {
            toastMessage("Can not find the email application.")
        }
    }

    fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.share).setOnClickListener { view -> onShareClick(view) }
        findViewById<LinearLayout>(R.id.feedback).setOnClickListener { view -> onFeedbackClick(view) }
        findViewById<LinearLayout>(R.id.update).setOnClickListener { view -> onUpdateClick(view) }
        findViewById<LinearLayout>(R.id.privacy).setOnClickListener { view -> onPrivacyClick(view) }
        findViewById<ImageView>(R.id.back).setOnClickListener { view -> onBackClick(view) }
    }

    fun shareApp() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share Translate All Free")
            var shareMessage = "https://play.google.com/store/apps/details?id="
            shareMessage = """
                $shareMessage${packageName}
                """.trimIndent()
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(intent, "Share Translate All Free"))
        } catch (e: Exception) {
            toastMessage("Failed to share app!", Toast.LENGTH_LONG)
        }
    }


    fun openStoreForUpdate() {
        val intent = Intent(Intent.ACTION_VIEW)
        // Pinned to the Play Store app; where that app is missing, startActivity throws and the
        // web URL below is tried.
        intent.setPackage("com.android.vending")
        intent.data = Uri.parse("market://details?id=$packageName")
        try {
            startActivity(intent)
        } catch (e: Exception) {
            val intentWeb = Intent(Intent.ACTION_VIEW)
            intentWeb.data =
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            try {
                startActivity(intentWeb)
            } catch (exception: Exception) {
                Toast.makeText(
                    baseContext,
                    "Please open the google store to update the app",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupClickListeners()
    }
}
