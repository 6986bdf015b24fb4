// Robolectric shadow of WebView, for the tests' host only: it hands androidx.webkit the class loader
// that holds the stand-in glue, SupportLibReflectionUtil, as a device's WebView provider would.
package org.chromium.support_lib_glue

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowGlueWebView : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader
    }
}
