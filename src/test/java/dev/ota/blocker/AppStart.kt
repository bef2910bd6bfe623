/*
 * Drives the launched app end to end under Robolectric and prints what it shows, asserting nothing
 * beyond the waits and lookups that throw on their own. Setup runs in a fixed order: the updater
 * package is registered and the service is bound before MainActivity starts, so the first screen
 * already sees both. The rule only supplies the Compose test hooks for an activity that
 * ActivityScenario launches. The texts helper walks the semantics tree to print every string, and
 * the detailed status is read only after its button has been clicked.
 */
package dev.ota.blocker

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ota.blocker.UpdaterProfiles.UPDATER
import lsposed.LSPosedFramework
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on its host here, Robolectric (not a test): BlockerApp from the manifest, an
 * updater installed, the stand-in LSPosed service bound, MainActivity launched; prints the screen's
 * texts, saves target/app-screen.png and prints the detailed status. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Collects a node's Text entries and then its children's, depth first, so the dump follows
     * tree order; orEmpty makes a node without Text contribute nothing, and a node with several
     * contributes each one.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Registers the updater with Robolectric's package manager, so the app's lookup of UPDATER
        // finds version 9.1.0 (code 91) instead of failing.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = UPDATER
                versionName = "9.1.0"
                longVersionCode = 91
                applicationInfo = ApplicationInfo().apply { packageName = UPDATER }
            },
        )
        // The scope lists the updater, so the bound service covers the module's target.
        LSPosedFramework(app).bindService(listOf(UPDATER))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Polls for up to 5 s until some text contains the ready status and throws if it never
        // appears, so the dump below runs on a settled screen.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("已就绪", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("Screen of ${app.javaClass.simpleName} · ${scenario.state}:")
        // The unmerged tree keeps each child's text apart instead of folding it into its parent's.
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        // Draws the decor view into an ARGB_8888 bitmap; real pixels need the native graphics mode
        // set on the class. The write throws if the target directory is missing under the working
        // directory.
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/app-screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("Saved target/app-screen.png")
        // single() throws unless the dialog's node carries exactly one text.
        compose.onNodeWithText("详细状态").performScrollTo().performClick()
        println("Detailed status:\n" + compose.onNodeWithText("OTA 拦截：", substring = true).fetchSemanticsNode().let(::texts).single())
    }
}
