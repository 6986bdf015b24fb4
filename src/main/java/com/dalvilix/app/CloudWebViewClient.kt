/*
 * Passes each URL load WebView asks about to CloudNavigationPolicy; returning true cancels
 * main-frame loads that leave the allowed origin, while subframe loads always proceed.
 */
package com.dalvilix.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class CloudWebViewClient(
    private val allowedUrl: String,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = CloudNavigationPolicy.shouldBlock(
        allowedUrl = allowedUrl,
        targetUrl = request.url.toString(),
        isMainFrame = request.isForMainFrame,
    )
}
