// Plain stand-in for the system updater app (see ../Updater.kt).
package com.android.updater.abupdate

import android.net.Uri

class Payload

class UpdateEngineClient {
    fun updatePackage(id: String, uri: Uri, streaming: Boolean, payload: Payload?, resume: Boolean): Boolean = true
}
