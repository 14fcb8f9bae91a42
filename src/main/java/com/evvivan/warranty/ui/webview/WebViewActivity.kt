/*
 * Displays one web page inside the app. start() packs a URL and an optional title into intent
 * extras, and onCreate reads them back, fills the toolbar title and loads the URL into a WebView
 * set up by setupWebView. The chrome client drives the progress bar while pages load. The back key
 * steps through the WebView's history before closing the screen, and onDestroy takes the WebView
 * apart before the activity's own teardown.
 */
package com.evvivan.warranty.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.evvivan.warranty.R

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        progressBar = findViewById(R.id.progress_bar)
        webView = findViewById(R.id.web_view)

        toolbar.setNavigationOnClickListener { finish() }

        // Missing extras become empty strings, so the checks below never see null.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()

        tvTitle.text = title.ifEmpty { getString(R.string.webview_default_title) }

        // A URL that is empty or only whitespace closes the screen at once, and nothing is loaded.
        if (url.isBlank()) {
            finish()
            return
        }

        setupWebView()
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
        }

        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar stays visible below 100 and disappears once loading reports 100.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first walks the page history; only when no history is left does the default
        // handling finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Loading is stopped and the page replaced before the view is removed from its parent and
        // destroyed, because destroy() is meant for a WebView no longer in the view hierarchy;
        // super.onDestroy() runs last.
        webView.stopLoading()
        webView.settings.javaScriptEnabled = false
        webView.loadUrl("about:blank")
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_URL = "extra_url"

        fun start(context: Context, url: String, title: String = "") {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
            context.startActivity(intent)
        }
    }
}
