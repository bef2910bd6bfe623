/*
 * Identifies an updater app that a set of endpoints was verified against. A match requires the
 * package name, the device build fingerprint, the system-app flag, and the SHA-256 digests of the
 * base and split APKs to all agree.
 */
package dev.ota.blocker

import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File
import java.security.MessageDigest

data class UpdaterProfile(
    val packageName: String,
    val fingerprint: String,
    val apkDigests: Set<String>,
    val endpoints: List<OtaEndpoint>,
) {
    fun matches(info: ApplicationInfo): Boolean {
        if (info.packageName != packageName || Build.FINGERPRINT != fingerprint) return false
        if (info.flags and ApplicationInfo.FLAG_SYSTEM == 0) return false
        val apks = listOf(info.sourceDir) + (info.splitSourceDirs ?: emptyArray())
        // The count check avoids hashing when the number of files differs. The final comparison is
        // between sets, so file order does not matter.
        if (apks.size != apkDigests.size) return false
        return apks.map { path ->
            val digest = MessageDigest.getInstance("SHA-256")
            File(path).inputStream().buffered().use {
                // Hashes each file in 64 KiB chunks rather than loading it whole.
                val bytes = ByteArray(64 * 1024)
                while (true) {
                    val count = it.read(bytes)
                    if (count < 0) break
                    digest.update(bytes, 0, count)
                }
            }
            // Produces lowercase hex, two characters per byte, so 64 characters per digest.
            digest.digest().joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        }.toSet() == apkDigests
    }
}
