/*
 * Decides whether a WebView main-frame navigation leaves the allowed URL's scheme, host and port,
 * and builds the origin string that restricts the message channel.
 */
package com.dalvilix.app

import java.net.URI

object CloudNavigationPolicy {
    fun origin(url: String): String {
        val uri = URI(url)
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        return "${uri.scheme}://${uri.host}$port"
    }

    fun shouldBlock(allowedUrl: String, targetUrl: String, isMainFrame: Boolean): Boolean {
        if (!isMainFrame) return false
        // A URL that cannot be parsed blocks the navigation instead of letting it through.
        val allowed = runCatching { URI(allowedUrl) }.getOrNull() ?: return true
        val target = runCatching { URI(targetUrl) }.getOrNull() ?: return true
        return target.scheme != allowed.scheme ||
            target.host != allowed.host ||
            target.effectivePort != allowed.effectivePort
    }

    private val URI.effectivePort: Int
        get() = when {
            port >= 0 -> port
            scheme == "https" -> 443
            scheme == "http" -> 80
            else -> -1
        }
}
