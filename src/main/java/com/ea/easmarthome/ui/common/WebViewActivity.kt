/*
 * Builds a WebView in code as the whole screen, with JavaScript on, and loads the requested page
 * into it.
 */
package com.ea.easmarthome.ui.common

import android.os.Bundle
import android.webkit.WebView
import com.ea.easmarthome.ui.base.BaseActivity

/**
 * Shows the page at the "url" extra under the "title" extra.
 */
class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The ?: keeps loadUrl from receiving null when the url extra is absent.
        webView.loadUrl(intent.getStringExtra("url") ?: "")
        setContentView(webView)
    }
}
