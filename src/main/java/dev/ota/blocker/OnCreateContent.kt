/*
 * Wraps the activity's settings screen as a callable composable content function.
 */
package dev.ota.blocker

import androidx.compose.runtime.Composable

class OnCreateContent(private val activity: MainActivity) {
    @Suppress("unused")
    @Composable
    operator fun invoke() {
        activity.SettingsScreen()
    }
}
