/*
 * Hosts a single WebView locked to BuildConfig.APP_URL and connects it to navigation filtering, an
 * origin-restricted message channel into NativeBridge, and FullscreenController. onCreate
 * configures the view fully before loading the URL. A back press first leaves immersive mode, then
 * goes back in history. onStop and onDestroy leave immersive mode, flush cookies, and tear down
 * the listener and view.
 */
package com.dalvilix.app

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class MainActivity : Activity() {
    private val cookieManager by lazy { CookieManager.getInstance() }
    private var webView: WebView? = null
    private var fullscreenController: FullscreenController? = null
    private var nativeMessageChannelInstalled = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appUrl = BuildConfig.APP_URL
        require(
            appUrl.startsWith("https://") ||
                appUrl.startsWith("http://127.0.0.1"),
        ) {
            "Dalvilix APP_URL must use HTTPS (or loopback for local development)"
        }

        val view = WebView(this)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        cookieManager.setAcceptCookie(true)
        view.webViewClient = CloudWebViewClient(appUrl)
        view.webChromeClient = WebChromeClient()

        // exit() calls this to tell the page through a window event; posting queues the script
        // call on the view.
        val controller = FullscreenController(this) {
            view.post {
                view.evaluateJavascript(
                    "window.dispatchEvent(new Event('dalvilix-immersive-exit'))",
                    null,
                )
            }
        }
        fullscreenController = controller
        val nativeBridge = NativeBridge(this, controller, cookieManager::flush)

        // Without WEB_MESSAGE_LISTENER support no channel is installed and the page cannot send
        // commands; the flag tells onDestroy whether there is a listener to remove.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                view,
                NativeBridge.CHANNEL_NAME,
                setOf(CloudNavigationPolicy.origin(appUrl)),
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame ||
                    CloudNavigationPolicy.shouldBlock(appUrl, sourceOrigin.toString(), true)
                ) {
                    // Messages from subframes, or from an origin that differs from APP_URL in
                    // scheme, host or effective port, are dropped.
                    return@addWebMessageListener
                }
                message.data?.let(nativeBridge::handle)
            }
            nativeMessageChannelInstalled = true
        }

        view.loadUrl(appUrl)
        webView = view
        setContentView(view)
    }

    override fun onBackPressed() {
        // exit() returns true only when it actually left immersive mode, and that consumes the
        // back press.
        if (fullscreenController?.exit() == true) return
        val view = webView
        if (view?.canGoBack() == true) view.goBack() else super.onBackPressed()
    }

    override fun onStop() {
        fullscreenController?.exit()
        cookieManager.flush()
        super.onStop()
    }

    override fun onDestroy() {
        // The exit event is not sent to a page that is about to be destroyed.
        fullscreenController?.exit(notifyPage = false)
        webView?.let { view ->
            if (nativeMessageChannelInstalled) {
                WebViewCompat.removeWebMessageListener(view, NativeBridge.CHANNEL_NAME)
            }
            view.stopLoading()
            view.destroy()
        }
        super.onDestroy()
    }
}
