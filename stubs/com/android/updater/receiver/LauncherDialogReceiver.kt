// Plain stand-in for the system updater app (see ../Updater.kt).
package com.android.updater.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LauncherDialogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
