/*
 * Drives MainActivity under Robolectric from its launcher intent, with the WebView as the first
 * child of the content view. Page commands go through the stub glue's postMessage, which hands
 * them to the listener the activity registered on NativeBridge.CHANNEL_NAME. settle advances the
 * main looper so that delayed posts run. The tests check the WebView settings, the blocking of
 * navigation, the timing of immersive landscape mode, back handling and lifecycle cleanup.
 */
package com.dalvilix.app

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import java.time.Duration
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the default sender origin for post, so commands pass the listener's origin rules
     * unless a test overrides it.
     */
    private val appOrigin = CloudNavigationPolicy.origin(BuildConfig.APP_URL)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs the activity up to resumed, so the URL is loaded and the channel is registered
     * before any test body runs.
     */
    private val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName),
    ).setup()
    private val activity = controller.get()
    /**
     * The cast assumes the WebView is the content view's first child, and the test fails to build
     * if it is not.
     */
    private val webView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * The result only says whether the stub delivered the message, which it refuses when the
     * channel is gone or the origin is not in the rules. It does not say whether the activity
     * acted on it.
     */
    private fun post(command: String, origin: String = appOrigin, isMainFrame: Boolean = true) =
        SupportLibReflectionUtil.postMessage(webView, NativeBridge.CHANNEL_NAME, command, origin, isMainFrame)

    /**
     * Together the tests bound the settle delay: 250 ms always lets the turn happen, while an exit
     * after 100 ms still cancels it.
     */
    private fun settle(millis: Long = 250) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * This is a top-level GET with no gesture or redirect, so the client judges it as a plain
     * main-frame navigation.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherIntentStartsTheLockedDownWebViewOnTheAppUrl() {
        assertEquals(BuildConfig.APP_URL, shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        assertEquals(R.style.AppTheme, activity.applicationInfo.theme)
        val client = shadowOf(webView).webViewClient
        // true means the client takes over the load, so the WebView does not navigate off the app
        // origin.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrameRequest("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(webView, mainFrameRequest("$appOrigin/play")))
    }

    @Test
    fun pageEntersLandscapeAfterTheSettleDelayAndLeavesItSilently() {
        assertTrue(post(NativeBridge.COMMAND_ENTER_IMMERSIVE))
        settle()
        // The orientation changes only once the delay has run, not when the message is posted.
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        post(NativeBridge.COMMAND_EXIT_IMMERSIVE)
        settle()
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        // Leaving at the page's own request sends no script back, unlike the back press and stop
        // cases, which evaluate the immersive-exit script.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun exitWithinTheSettleDelayCancelsTheTurn() {
        post(NativeBridge.COMMAND_ENTER_IMMERSIVE)
        settle(100)
        post(NativeBridge.COMMAND_EXIT_IMMERSIVE)
        settle(200)
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun reenterWithinTheSettleDelayKeepsTheBarsHiddenAndTheFirstStateForTheLastExit() {
        post(NativeBridge.COMMAND_ENTER_IMMERSIVE)
        settle()
        post(NativeBridge.COMMAND_EXIT_IMMERSIVE)
        settle(100)
        // This enter comes 100 ms into the exit's delay, so the bars stay hidden and the pending
        // exit does not turn them back on.
        post(NativeBridge.COMMAND_ENTER_IMMERSIVE)
        settle(200)
        assertFalse(activity.window.decorFitsSystemWindows())
        post(NativeBridge.COMMAND_EXIT_IMMERSIVE)
        settle()
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun commandsFromAnotherOriginOrASubFrameAndUnknownCommandsChangeNothing() {
        assertFalse(post(NativeBridge.COMMAND_ENTER_IMMERSIVE, origin = "https://elsewhere.example"))
        // The stub delivers sub-frame messages and unknown commands, so it is the activity that
        // must ignore them.
        assertTrue(post(NativeBridge.COMMAND_ENTER_IMMERSIVE, isMainFrame = false))
        assertTrue(post("rotate"))
        settle()
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun backLeavesImmersiveFirstThenGoesBackInTheWebViewThenFinishes() {
        post(NativeBridge.COMMAND_ENTER_IMMERSIVE)
        settle()
        // The first back press only leaves immersive mode and notifies the page; the activity
        // keeps running.
        activity.onBackPressed()
        settle()
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("dalvilix-immersive-exit"))
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        // With canGoBack true, back goes back in the WebView exactly once instead of finishing the
        // activity.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopLeavesImmersiveAndTellsThePageAndDestroyRemovesTheChannel() {
        post(NativeBridge.COMMAND_ENTER_IMMERSIVE)
        settle()
        // The lifecycle must go through pause before stop, as on a device.
        controller.pause().stop()
        settle()
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("dalvilix-immersive-exit"))
        controller.destroy()
        // After destroy, the stub no longer holds the channel, so delivery fails.
        assertFalse(post(NativeBridge.COMMAND_ENTER_IMMERSIVE))
    }
}
