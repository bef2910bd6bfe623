// Plain stand-in for the system updater app (see ../com/android/updater/Updater.kt): its
// notification helpers, under the short names its build gives them.
package q0

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.android.updater.policy.Policy

class v {
    fun o(context: Context, type: Int) {}
}

class q {
    fun q(context: Context, version: String, force: Boolean, policy: Policy, type: Int) {}

    fun n(context: Context) {}

    fun w(
        context: Context, intent: PendingIntent, id: Int, icon: Int, ongoing: Boolean,
        channel: String, title: String, text: String, sound: Boolean, vibrate: Boolean,
    ) {}

    fun x(
        context: Context, type: Int, title: String, text: String, id: Int,
        channel: String, content: PendingIntent, delete: PendingIntent, sound: Boolean, vibrate: Boolean,
    ) {}

    fun y(context: Context, intent: Intent, id: Int, title: String, text: String, type: Int, sound: Boolean, vibrate: Boolean) {}
}
