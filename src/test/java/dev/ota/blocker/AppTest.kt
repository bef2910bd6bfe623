/*
 * Exercises the settings screen against the bound framework service, the package manager and
 * Diagnostics, with one scenario per test. Each UI test goes through launch, which registers the
 * updater (or leaves it out), binds a service with the given scope and only then starts
 * MainActivity. Results are awaited by text, because status lines appear asynchronously. Stored
 * settings are read back straight from the framework's preferences through saved, so a test can
 * tell an in-memory edit from a commit.
 */
package dev.ota.blocker

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ota.blocker.UpdaterProfiles.UPDATER
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import lsposed.LSPosedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val framework = LSPosedFramework(app)
    /**
     * A fresh framework on the same context opens the same per-group store the bound service hands
     * the app, so this sees what the app committed; -1 means nothing has been written yet.
     */
    private val saved get() = framework.getRemotePreferences(OtaPolicy.GROUP).getInt(OtaPolicy.KEY, -1)

    /**
     * Kills a service an earlier test left bound, so SettingsStore starts each test without one
     * and a stale binding can't answer for the new test.
     */
    @Before
    fun unbindEarlierService() {
        SettingsStore.service.value?.let(XposedServiceHelper::die)
    }

    /**
     * The default updater has neither FLAG_SYSTEM nor a sourceDir, so it never matches the pinned
     * build; pass null to leave the package uninstalled, or pinnedUpdater() for a matched one.
     */
    private fun launch(
        updater: ApplicationInfo? = ApplicationInfo().apply { packageName = UPDATER },
        scope: List<String> = listOf(UPDATER),
    ): ActivityScenario<MainActivity> {
        updater?.let {
            shadowOf(app.packageManager).installPackage(
                PackageInfo().apply {
                    packageName = UPDATER
                    versionName = "9.1.0"
                    longVersionCode = 91
                    applicationInfo = it
                },
            )
        }
        framework.bindService(scope)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * A timeout after 5 s fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first because the button may lie outside the visible part of the screen; throws
     * unless exactly one node has this exact text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Opens the detailed status until it shows text, closing it with OK each time. */
    private fun detailsShow(text: String) = compose.waitUntil(5_000) {
        click("详细状态")
        val shown = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        // Closes the dialog even on a match, so it is never left open and the next poll can open
        // it again.
        compose.onNodeWithText("OK").performClick()
        shown
    }

    @Test
    fun serviceLinkKeepsNewerBindingAndRefusesStaleWrite() {
        // Killing the older binding must leave the newer one current, and a write through the
        // stale service must be refused; killing the current one clears the store.
        val first = framework.bindService(listOf(UPDATER))
        assertSame(first, SettingsStore.service.value)
        val second = framework.bindService(listOf(UPDATER))
        XposedServiceHelper.die(first)
        assertSame(second, SettingsStore.service.value)
        assertFalse(SettingsStore.write(first, OtaPolicy(1)))
        assertTrue(SettingsStore.write(second, OtaPolicy(1)))
        XposedServiceHelper.die(second)
        assertNull(SettingsStore.service.value)
    }

    @Test
    fun updaterStatusShowsVersionButNoActionsForUnmatchedBuild() {
        // The default updater is installed but unmatched: its version comes from the package info
        // while the first switch stays disabled.
        launch()
        detailsShow("更新器：com.android.updater 9.1.0 (91)")
        waitFor("未适配此构建")
        compose.onAllNodes(isToggleable())[0].assertIsNotEnabled()
    }

    @Test
    fun missingUpdaterIsUnconfirmedAndRecorded() {
        // With no package installed the lookup throws NameNotFoundException, which is expected in
        // Diagnostics, leaving the updater unconfirmed.
        launch(updater = null)
        compose.waitUntil(5_000) { "更新器查询失败 · NameNotFoundException" in Diagnostics.snapshot() }
        detailsShow("更新器：未确认")
    }

    @Test
    fun frameworkStatusNeedsUpdaterInScopeAndService() {
        // A scope of android alone keeps the service bound but not covering the updater; killing
        // it then turns the status to not connected.
        launch(scope = listOf("android"))
        waitFor("LSPosed LSPosed stand-in (101) · Target 作用域未包含更新器")
        XposedServiceHelper.die(SettingsStore.service.value!!)
        waitFor("LSPosed 未连接 · Target 模块服务未连接")
    }

    @Test
    fun otaCardEditsPolicyInMemoryAndSavesOnCommit() {
        // With the matched updater all five switches become enabled; switches 0 and 2 are master
        // and download, as the last assert shows, and with MASTER = 1 and DOWNLOAD's bit 4 the
        // stored value is 5.
        launch(pinnedUpdater())
        compose.waitUntil(5_000) { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 5 }
        val switches = compose.onAllNodes(isToggleable())
        switches[0].performScrollTo().performClick()
        switches[2].performScrollTo().performClick()
        waitFor("已配置，运行效果以更新器日志为准")
        // Still -1 after toggling: edits stay in memory until Save.
        assertEquals(-1, saved)
        click("保存")
        waitFor("设置已保存")
        assertEquals(OtaPolicy.MASTER or OtaAction.DOWNLOAD.bit, saved)
    }

    @Test
    fun restoreDefaultsWritesZeroOrShowsFailure() {
        // Seeds 5 so restoring defaults has something to overwrite with 0.
        framework.getRemotePreferences(OtaPolicy.GROUP).edit().putInt(OtaPolicy.KEY, 5).commit()
        launch()
        waitFor("Target 已就绪")
        click("恢复默认设置")
        waitFor("已关闭所有拦截")
        assertEquals(0, saved)

        // The newer binding replaces the first; its preferences factory throws SecurityException
        // for every group, so both the read on binding and the later save fail.
        XposedServiceHelper.bind(XposedService("LSPosed", "1", listOf(UPDATER)) { throw SecurityException() })
        waitFor("LSPosed LSPosed 1 · Target 已就绪")
        assertTrue("配置读取失败 · SecurityException" in Diagnostics.snapshot())
        click("恢复默认设置")
        waitFor("保存失败")
    }

    @Test
    fun detailedStatusOpensAndCloses() {
        launch()
        waitFor("Target 已就绪")
        click("详细状态")
        compose.onNodeWithText("LSPosed：LSPosed stand-in (101)\n目标：已就绪", substring = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("OK").assertDoesNotExist()
    }

    @Test
    fun copyLogPutsSnapshotOnClipboard() {
        launch()
        Diagnostics.record("复制测试")
        click("复制日志")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        compose.waitUntil(5_000) { clipboard.primaryClip != null }
        assertEquals(Diagnostics.snapshot(), clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun exportWritesReportToPickedUriOnly() {
        val scenario = launch()
        waitFor("Target 已就绪")
        // Clicks export, takes the CREATE_DOCUMENT request the activity started and answers it
        // with the given code; a null uri sends no data Intent at all.
        fun pick(result: Int, uri: Uri?) {
            click("导出诊断信息")
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
                shadowOf(it).receiveResult(started.intent, result, uri?.let(Intent()::setData))
            }
        }
        val report = ByteArrayOutputStream()
        val picked = Uri.parse("content://documents/report.txt")
        // Only this URI has a registered stream, so only exports to it land in report.
        shadowOf(app.contentResolver).registerOutputStream(picked, report)
        pick(Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertEquals(0, report.size())
        pick(Activity.RESULT_OK, picked)
        waitFor("已导出诊断信息")
        assertTrue("Target: 已就绪" in report.toString())
        // No stream is registered for this URI, so the export is expected to fail and report it.
        pick(Activity.RESULT_OK, Uri.parse("content://documents/refused.txt"))
        waitFor("导出失败")
    }

    @Test
    fun diagnosticsKeepsAndLogsLastHundredEvents() {
        // 150 events into a window of 100 leave events 50 to 149, one per line; each also reaches
        // android.util.Log under Diagnostics.TAG, which ShadowLog captures.
        repeat(150) { Diagnostics.record("事件 $it") }
        val lines = Diagnostics.snapshot().lines()
        assertEquals(100, lines.size)
        assertTrue(lines.first().endsWith("事件 50") && lines.last().endsWith("事件 149"))
        assertEquals("事件 149", ShadowLog.getLogsForTag(Diagnostics.TAG).last().msg)
    }
}
