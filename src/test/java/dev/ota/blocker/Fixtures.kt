/*
 * Supplies the fixture that turns a Robolectric device into the build the single verified updater
 * profile was made for, used by tests that need a matched updater.
 */
package dev.ota.blocker

import android.content.pm.ApplicationInfo
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.security.MessageDigest

/**
 * Makes this device the pinned build: its fingerprint, and the profile's digest set to that of a
 * stand-in updater APK, as on the phone the profile was made for. Returns the updater's info.
 */
fun pinnedUpdater(apk: File = File.createTempFile("updater", ".apk").apply { writeText("updater") }): ApplicationInfo {
    // single() throws unless there is exactly one verified profile.
    val profile = UpdaterProfiles.verified.single()
    ShadowBuild.setFingerprint(profile.fingerprint)
    // Lower-case hex of the SHA-256, two digits per byte, so a byte of -1 gives ff.
    val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    // Overwrites the profile's private digest set through reflection, on the profile object
    // itself.
    UpdaterProfile::class.java.getDeclaredField("apkDigests").apply { isAccessible = true }.set(profile, setOf(digest))
    return ApplicationInfo().apply {
        packageName = UpdaterProfiles.UPDATER
        flags = ApplicationInfo.FLAG_SYSTEM
        sourceDir = apk.path
    }
}
