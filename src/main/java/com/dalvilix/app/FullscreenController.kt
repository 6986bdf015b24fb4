package com.dalvilix.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
 * JavaScript requests fullscreen, but Android decides when immersive Landscape is safe.
 * Landscape is requested only after system bars have been hidden and transitions settle.
 */
class FullscreenController(
    private val activity: Activity,
    private val onExit: () -> Unit,
) {
    var isImmersive: Boolean = false
        private set

    private var previousOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    private var previousSystemUiVisibility: Int = 0
    private var restorePending: Boolean = false

    fun enter() {
        if (isImmersive) return
        // These are saved only on a fresh enter, so a repeated enter(), or one while an exit's
        // restore is still pending, cannot overwrite the state from before immersive mode.
        if (!restorePending) {
            previousOrientation = activity.requestedOrientation
            @Suppress("DEPRECATION")
            previousSystemUiVisibility = activity.window.decorView.systemUiVisibility
        }

        // This is set before the delayed rotation, and the runnable checks it again, so an exit()
        // within 250 ms cancels the pending landscape request.
        isImmersive = true
        hideSystemBars()
        // Landscape is requested 250 ms after the bars are hidden, and only if the activity is
        // still alive.
        activity.window.decorView.postDelayed({
            if (isImmersive && !activity.isFinishing && !activity.isDestroyed) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }, ROTATION_SETTLE_MS)
    }

    /**
     * Returns true only when immersive mode was actually left; onBackPressed uses this to consume
     * the press. onExit runs only when notifyPage is true.
     */
    fun exit(notifyPage: Boolean = true): Boolean {
        if (!isImmersive) return false
        isImmersive = false
        if (notifyPage) onExit()
        // Bars and orientation are restored after the same settle delay, and the restore is
        // skipped once immersive mode was entered again or the activity is finishing or destroyed.
        restorePending = true
        activity.window.decorView.postDelayed({
            if (isImmersive || activity.isFinishing || activity.isDestroyed) return@postDelayed
            restorePending = false
            showSystemBars()
            activity.requestedOrientation = previousOrientation
        }, ROTATION_SETTLE_MS)
        return true
    }

    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.setDecorFitsSystemWindows(false)
            activity.window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun showSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.setDecorFitsSystemWindows(true)
            activity.window.insetsController?.show(WindowInsets.Type.systemBars())
        } else {
            // Before API level R, this restores the exact flags captured in enter().
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = previousSystemUiVisibility
        }
    }

    private companion object {
        const val ROTATION_SETTLE_MS = 250L
    }
}
