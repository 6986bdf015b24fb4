/*
 * Maps each string command from the page's message channel to one native action that runs on the
 * UI thread; unknown strings are ignored.
 */
package com.dalvilix.app

import android.app.Activity

/**
 * Strict, versioned bridge. The page never receives a generic
 * executor; every incoming message is an allow-listed command.
 */
class NativeBridge(
    private val activity: Activity,
    private val controller: FullscreenController,
    private val persistCookies: () -> Unit,
) {
    fun handle(command: String) {
        when (command) {
            COMMAND_ENTER_IMMERSIVE -> activity.runOnUiThread { controller.enter() }
            // The page asked for this exit, so no exit event is dispatched back to it.
            COMMAND_EXIT_IMMERSIVE -> activity.runOnUiThread { controller.exit(notifyPage = false) }
            // Runs the cookie flush that the activity passes in.
            COMMAND_PERSIST_FAMILY_SESSION -> activity.runOnUiThread { persistCookies() }
            else -> Unit
        }
    }

    companion object {
        const val VERSION = 2
        const val CHANNEL_NAME = "DalvilixNativeChannel"
        const val COMMAND_ENTER_IMMERSIVE = "enterImmersive"
        const val COMMAND_EXIT_IMMERSIVE = "exitImmersive"
        const val COMMAND_PERSIST_FAMILY_SESSION = "persistFamilySession"
    }
}
