// Stand-in for the WebView provider's support-library glue, which Chromium's WebView APK ships on a
// device; Robolectric has no provider. It serves WEB_MESSAGE_LISTENER alone: it keeps each WebView's
// web-message listeners, and postMessage does what the page's window.<channel>.postMessage(data) does.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features

object SupportLibReflectionUtil {
    private class Listener(val originRules: List<String>, val handler: InvocationHandler)

    private val listeners = WeakHashMap<WebView, MutableMap<String, Listener>>()

    /** androidx.webkit finds the provider through this static, parameterless method. */
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = answering { method, args ->
        when (method) {
            "getSupportedFeatures" -> arrayOf(Features.WEB_MESSAGE_LISTENER)
            "createWebView" -> webViewProvider(args[0] as WebView)
            else -> throw UnsupportedOperationException(method)
        }
    }

    private fun webViewProvider(view: WebView): InvocationHandler = answering { method, args ->
        val channels = listeners.getOrPut(view) { HashMap() }
        when (method) {
            "addWebMessageListener" ->
                channels[args[0] as String] =
                    Listener((args[1] as Array<*>).map { it as String }, args[2] as InvocationHandler)
            "removeWebMessageListener" -> channels.remove(args[0] as String)
            else -> throw UnsupportedOperationException(method)
        }
        null
    }

    /**
     * Delivers [data] to the listener registered on [view] under [channelName], only when
     * [sourceOrigin] matches one of its origin rules; returns whether it delivered.
     */
    @JvmStatic
    fun postMessage(
        view: WebView,
        channelName: String,
        data: String,
        sourceOrigin: String,
        isMainFrame: Boolean,
    ): Boolean {
        val listener = listeners[view]?.get(channelName) ?: return false
        // Origin rules are matched here as exact strings, unlike the real WebView, which also
        // accepts wildcard rules such as "*" or a "*." host prefix.
        if (sourceOrigin !in listener.originRules) return false
        val message = answering { method, _ ->
            when (method) {
                "getData" -> data
                "getPorts" -> emptyArray<InvocationHandler>()
                else -> throw UnsupportedOperationException(method)
            }
        }
        var peer: Any? = null
        val replyProxy = answering { method, args ->
            if (method != "getOrCreatePeer") throw UnsupportedOperationException(method)
            peer ?: (args[0] as Callable<*>).call().also { peer = it }
        }
        BoundaryInterfaceReflectionUtil
            .castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener.handler)!!
            .onPostMessage(view, message, Uri.parse(sourceOrigin), isMainFrame, replyProxy)
        return true
    }

    private fun answering(answer: (String, Array<out Any?>) -> Any?) =
        InvocationHandler { _, method, args -> answer(method.name, args ?: emptyArray()) }
}
