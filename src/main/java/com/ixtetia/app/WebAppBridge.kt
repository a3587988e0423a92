/*
 * Gives page scripts a way to drive host features: OAuth, login state, heart-rate connection, GPS
 * watch start and stop, and sharing. WebView invokes these methods off the main thread, so each
 * one reposts its call.
 */
package com.ixtetia.app

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge exposed to the WebView.
 * Each method forwards to the host [MainActivity] on the UI thread.
 */
class WebAppBridge(private val host: MainActivity) {

    /**
     * Only annotated methods are callable from page JavaScript.
     */
    @JavascriptInterface
    fun openOAuth(url: String?) {
        // Null, empty or whitespace-only URLs are ignored and never reach the host.
        if (url.isNullOrBlank()) return
        host.runOnUiThread { host.openOAuth(url) }
    }

    @JavascriptInterface
    fun onUserLoggedIn() {
        host.runOnUiThread { host.onUserLoggedIn() }
    }

    @JavascriptInterface
    fun onUserLoggedOut() {
        host.runOnUiThread { host.onUserLoggedOut() }
    }

    @JavascriptInterface
    fun connectHeartRate() {
        host.runOnUiThread { host.connectHeartRate() }
    }

    @JavascriptInterface
    fun onGpsWatchStart() {
        host.runOnUiThread { host.onGpsWatchStart() }
    }

    @JavascriptInterface
    fun onGpsWatchStop() {
        host.runOnUiThread { host.onGpsWatchStop() }
    }

    @JavascriptInterface
    fun share(title: String?, text: String?, url: String?) {
        // Missing arguments become empty strings, so the host always receives non-null values.
        host.runOnUiThread { host.shareFromPage(title.orEmpty(), text.orEmpty(), url.orEmpty()) }
    }
}
