/*
 * Runs the module's load path once and prints its outcome; nothing is asserted, so a failure shows
 * only as an exception from load. The updater handed over is a system app whose APK is a small
 * temporary file, but neither the build fingerprint nor the profile digest is pinned as
 * pinnedUpdater does, so the printed hook count reflects an unpinned device.
 */
package dev.ota.blocker

import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ota.blocker.UpdaterProfiles.UPDATER
import lsposed.LSPosedFramework
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/**
 * The module's start here (not a test): the stand-in LSPosed framework loads the module named in
 * META-INF/xposed/java_init.list into process com.android.updater and hands it the installed
 * updater, then prints what it did. Run: mvn -B test -Dtest=ModuleStart
 */
@RunWith(AndroidJUnit4::class)
class ModuleStart {
    @Test
    fun start() {
        val framework = LSPosedFramework(ApplicationProvider.getApplicationContext())
        val updater = ApplicationInfo().apply {
            packageName = UPDATER
            flags = ApplicationInfo.FLAG_SYSTEM
            sourceDir = File.createTempFile("updater", ".apk").apply { writeText("updater") }.path
        }
        // The test class loader serves both java_init.list and the classes the module hooks.
        val module = framework.load(UPDATER, updater, javaClass.classLoader!!)
        println("Loaded ${module.javaClass.name} into $UPDATER on build ${Build.FINGERPRINT}")
        println("Hooks placed: ${framework.hooks.size}")
        // hooks is keyed by method, so each key is one hooked method however many interceptors it
        // has.
        framework.hooks.keys.forEach { println("  $it") }
        println("Diagnostics:\n${Diagnostics.snapshot()}")
    }
}
