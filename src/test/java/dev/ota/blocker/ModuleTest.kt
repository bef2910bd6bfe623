/*
 * Checks the module inside the process it hooks: which updaters it accepts, how its hooks decide
 * to block, and how it copes with a hook that fails to install. Calls to A.b go through
 * framework.call, which runs the registered interceptors before the original, so null means a hook
 * blocked and an UpdateInfo means the original ran. The policy is written straight into the
 * framework's preferences through block, and the hooks follow it at call time, so one test can
 * switch blocking between calls.
 */
package dev.ota.blocker

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.updater.A
import com.android.updater.C
import com.android.updater.UpdateInfo
import com.android.updater.abupdate.Payload
import dev.ota.blocker.UpdaterProfiles.UPDATER
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.error.XposedFrameworkError
import lsposed.LSPosedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.lang.reflect.Method

@RunWith(AndroidJUnit4::class)
class ModuleTest {
    private val framework = LSPosedFramework(ApplicationProvider.getApplicationContext())
    private val loader = javaClass.classLoader!!
    /**
     * The same group store the module reads through getRemotePreferences, so writes here reach its
     * hooks.
     */
    private val policy = framework.getRemotePreferences(OtaPolicy.GROUP)
    private val check = A::class.java.getDeclaredMethod("b")

    /**
     * Always sets MASTER and ORs in each action's bit: block(CHECK) stores MASTER or CHECK.bit,
     * and block() alone stores just MASTER.
     */
    private fun block(vararg actions: OtaAction) =
        policy.edit().putInt(OtaPolicy.KEY, actions.fold(OtaPolicy.MASTER) { bits, it -> bits or it.bit }).commit()

    /**
     * result is what a blocked call returns instead of the original's value, null by default.
     */
    private fun endpoint(action: OtaAction, method: String, result: Any? = null) =
        OtaEndpoint(action, UPDATER, A::class.java.name, method, emptyList(), UpdateInfo::class.java.name, result = result)

    @Test
    fun frameworkLoadsModuleThatHooksEveryEndpointOfMatchedUpdater() {
        val module = framework.load(UPDATER, pinnedUpdater(), loader)
        assertTrue(module is OtaModule)
        // hooks is keyed by method, so equal sizes mean each endpoint hooked a method of its own.
        assertEquals(UpdaterProfiles.verified.single().endpoints.size, framework.hooks.size)
        assertTrue(framework.call(check, A()) is UpdateInfo)
        block(OtaAction.CHECK)
        assertNull(framework.call(check, A()))
    }

    @Test
    fun unmatchedAppOrOtherPackageOrProcessInstallsNothing() {
        val apk = File.createTempFile("updater", ".apk").apply { writeText("updater") }
        val other = File.createTempFile("other", ".apk").apply { writeText("other") }
        val pinned = pinnedUpdater(apk)
        // Each load changes one thing against the pinned updater and must place no hook: a :remote
        // process, not the first package, another package name, no FLAG_SYSTEM, split APKs
        // present, an APK with another digest, and finally another fingerprint.
        framework.load("com.android.updater:remote", pinned, loader)
        framework.load(UPDATER, pinned, loader, firstPackage = false)
        // ApplicationInfo(pinned) copies the info, so each change hits its own copy and pinned
        // stays intact.
        listOf<ApplicationInfo.() -> Unit>(
            { packageName = "com.android.other" },
            { flags = 0 },
            { splitSourceDirs = arrayOf(apk.path) },
            { sourceDir = other.path },
        ).forEach { change -> framework.load(UPDATER, ApplicationInfo(pinned).apply(change), loader) }
        ShadowBuild.setFingerprint("other/build")
        framework.load(UPDATER, pinned, loader)
        assertTrue(framework.hooks.isEmpty())
    }

    @Test
    fun armedHookBlocksWithFixedResultWhilePolicySaysSoAndLogsOnce() {
        // The module is attached without load, so only this endpoint is installed.
        OtaHookManager(OtaModule().apply { attachFramework(framework) }, policy)
            .install(listOf(endpoint(OtaAction.CHECK, "b")), loader)
        block(OtaAction.DOWNLOAD)
        assertTrue(framework.call(check, A()) is UpdateInfo)
        block(OtaAction.CHECK)
        // Two blocked calls but one log line: the interception is logged once, not per call.
        assertNull(framework.call(check, A()))
        assertNull(framework.call(check, A()))
        assertEquals(1, framework.logs.count { it.contains("已拦截 ${A::class.java.name}.b") })
    }

    @Test
    fun failingGroupIsRecordedAndLeftUnarmedWhileOthersInstall() {
        // Delegates everything to framework but refuses any method named i0, so the other hooks
        // still land in framework.hooks.
        val refusing = object : XposedInterface by framework {
            override fun hook(origin: Method) =
                if (origin.name == "i0") throw XposedFrameworkError("refused") else framework.hook(origin)
        }
        val download = OtaEndpoint(OtaAction.DOWNLOAD, UPDATER, C::class.java.name, "i0", listOf("java.lang.String", "java.lang.String"))
        OtaHookManager(OtaModule().apply { attachFramework(refusing) }, policy).install(
            listOf(endpoint(OtaAction.INSTALL, "missing"), endpoint(OtaAction.CHECK, "b"), endpoint(OtaAction.DOWNLOAD, "b"), download),
            loader,
        )
        // DOWNLOAD hooked b before i0 was refused: that hook stays unarmed, so b's original runs.
        assertEquals(2, framework.hooks.getValue(check).size)
        // Neither hook on b blocks here: CHECK's is not selected and DOWNLOAD's stays unarmed,
        // while INSTALL never resolved.
        block(OtaAction.DOWNLOAD, OtaAction.INSTALL)
        assertTrue(framework.call(check, A()) is UpdateInfo)
        block(OtaAction.CHECK)
        assertNull(framework.call(check, A()))
        val log = Diagnostics.snapshot()
        assertTrue("Hook 安装失败 · INSTALL · NoSuchElementException" in log)
        assertTrue("Hook 安装失败 · DOWNLOAD · XposedFrameworkError" in log)
    }

    @Test
    fun shouldBlockFollowsStreamingPayloadAndReminderMatchers() {
        val endpoints = UpdaterProfiles.verified.single().endpoints
        val install = endpoints.first { it.methodName == "updatePackage" }
        val args = listOf("id", Uri.EMPTY, true, Payload(), false)
        // updatePackage counts as a download only while its fourth argument, the payload, is
        // non-null, and never without MASTER even with DOWNLOAD and INSTALL set.
        assertTrue(install.shouldBlock(OtaPolicy(OtaPolicy.MASTER or OtaAction.DOWNLOAD.bit), args))
        assertFalse(install.shouldBlock(OtaPolicy(OtaPolicy.MASTER or OtaAction.DOWNLOAD.bit), args.toMutableList().apply { set(3, null) }))
        assertFalse(install.shouldBlock(OtaPolicy(OtaAction.DOWNLOAD.bit or OtaAction.INSTALL.bit), args))

        val reminders = OtaPolicy(OtaPolicy.MASTER or OtaAction.REMINDER.bit)
        val context = ApplicationProvider.getApplicationContext<Context>()
        fun blocks(method: String, vararg args: Any?) = endpoints.first { it.methodName == method }.shouldBlock(reminders, args.toList())
        fun dialog(action: String, type: Int) = Intent(action).putExtra("type", type)
        // Under MASTER and REMINDER, the receiver blocks only the dialog action with type 2; type
        // 3, another action or a non-Intent argument pass through.
        assertTrue(blocks("onReceive", context, dialog("com.android.updater.intent.ACTION_SHOW_DIALOG", 2)))
        assertFalse(blocks("onReceive", context, dialog("com.android.updater.intent.ACTION_SHOW_DIALOG", 3)))
        assertFalse(blocks("onReceive", context, dialog("other", 1)))
        assertFalse(blocks("onReceive", context, "not an intent"))
        // o blocks type 1 but not 3 and not the string "1"; x blocks 4 but not 2, and nothing
        // without MASTER.
        assertTrue(blocks("o", context, 1))
        assertFalse(blocks("o", context, 3))
        assertFalse(blocks("o", context, "1"))
        assertTrue(blocks("x", context, 4))
        assertFalse(blocks("x", context, 2))
        assertFalse(endpoints.first { it.methodName == "x" }.shouldBlock(OtaPolicy(OtaAction.REMINDER.bit), listOf(context, 4)))
    }
}
