/*
 * Shows legal pages in an in-app WebView with JavaScript enabled. It starts on the privacy page,
 * and the privacy and terms texts switch between the two pages. PageLoadClient reveals the bound
 * view group whenever a page finishes loading, and keeps every link navigation inside the same
 * WebView.
 */
package com.syrato.freelanguage.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import butterknife.BindView
import butterknife.ButterKnife
import com.syrato.freelanguage.R

class PrivacyActivity : BaseActivity() {

    @BindView(R.id.web)
    lateinit var web: WebView

    @BindView(R.id.privacy)
    lateinit var privacy: TextView

    @BindView(R.id.terms)
    lateinit var terms: TextView

    @BindView(R.id.group)
    lateinit var group: Group

    /**
     * Updated by each tab click before loading; it holds whichever page was last requested.
     */
    private var currentUrl = "https://legal-pages.example/privacy/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        ButterKnife.bind(this)
        setupWebView()
    }

    private fun setupWebView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }

        privacy.setOnClickListener {
            currentUrl = "https://legal-pages.example/privacy/"
            web.loadUrl(currentUrl)
        }

        terms.setOnClickListener {
            currentUrl = "https://legal-pages.example/terms/"
            web.loadUrl(currentUrl)
        }

        // The initial load is issued before JavaScript is enabled and the client is assigned.
        web.loadUrl(currentUrl)
        web.settings.javaScriptEnabled = true
        web.webViewClient = PageLoadClient(web, this)
    }

    /**
     * Holds the activity only to reach its bound group when a page finishes.
     */
    class PageLoadClient(private val webView: WebView, private val activity: PrivacyActivity) :
        WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // Runs after every finished load; it only ever makes the group visible and never hides
            // it.
            activity.group.visibility = View.VISIBLE
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Loading the URL on the held WebView and returning true keeps every followed link in
            // this screen.
            webView.loadUrl(url)
            return true
        }
    }
}
