package com.ixtetia.app

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client for a popup WebView. It never shows anything itself; it watches where
 * it is being taken, hands the first URL back to the host activity and tears
 * itself down.
 *
 * [routeOnce] is called from both navigation hooks but only ever reports one
 * URL.
 */
class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {

    // Both hooks can fire for the same navigation, so only the first URL is routed.
    private var routed = false

    private fun routeOnce(view: WebView?, uri: Uri) {
        if (routed) return
        routed = true
        activity.routePopupUrl(uri)
        // Loading is stopped before the view is destroyed. routed still guards against hooks that
        // were already queued.
        view?.stopLoading()
        view?.destroy()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url ?: return true
        routeOnce(view, uri)
        // Returning true keeps the popup from loading anything itself, even when the request
        // carries no URL.
        return true
    }

    // Blank URLs and about:blank are not destinations and are ignored.
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (url.isNullOrBlank() || url == "about:blank") return
        val uri = Uri.parse(url)
        routeOnce(view, uri)
    }
}
