// Plain stand-in for the system updater app (see ../Updater.kt).
package com.android.updater.policy

class Policy
