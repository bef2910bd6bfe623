/*
 * Registers SettingsStore as the Xposed service listener when the app process starts.
 */
package dev.ota.blocker

import android.app.Application
import io.github.libxposed.service.XposedServiceHelper

class BlockerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        XposedServiceHelper.registerListener(SettingsStore)
    }
}
