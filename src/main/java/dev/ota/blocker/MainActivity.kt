/*
 * Builds the settings screen for the updater blocker: it reads which updater actions this build
 * supports, loads the stored policy through the connected Xposed service, lets the user edit that
 * policy in Compose state and writes it back only on commit. Each onResume bumps resumeCount,
 * which reruns the updater query on an IO thread and syncService, so the screen refreshes when the
 * user returns. While a save runs, busy disables the card and buttons. Diagnostics events can be
 * copied, or exported to a user-chosen text file behind a device and status header.
 */
package dev.ota.blocker

import android.content.ClipData
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose state rather than a plain field, so its increment in onResume restarts the
 * LaunchedEffects keyed on it.
 */
class MainActivity : ComponentActivity() {
    private var resumeCount by mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        resumeCount++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, which is why the outer Column pads for the
        // status and navigation bars.
        enableEdgeToEdge()
        setContent {
            MaterialTheme(
                colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
            ) { SettingsScreen() }
        }
    }

    /**
     * Actions are offered only when a verified profile has this exact Build.FINGERPRINT and that
     * profile accepts the installed updater's application info; otherwise actions is empty and the
     * screen reports the build as unsupported. For example, a profile whose endpoints cover CHECK
     * twice and DOWNLOAD once yields {CHECK, DOWNLOAD}, since toSet drops repeats. If the updater
     * is not installed, getPackageInfo throws, the failure is recorded and the default
     * UpdaterStatus is returned.
     */
    private fun updaterStatus(): UpdaterStatus {
        val profile = UpdaterProfiles.verified.firstOrNull { it.fingerprint == Build.FINGERPRINT }
        return try {
            val info = packageManager.getPackageInfo(
                UpdaterProfiles.UPDATER,
                PackageManager.GET_META_DATA,
            )
            val actions = info.applicationInfo
                ?.takeIf { profile?.matches(it) == true }
                ?.let {
                    profile?.endpoints?.map { endpoint ->
                        endpoint.action
                    }?.toSet()
                }
                .orEmpty()
            UpdaterStatus(
                version = "${info.packageName} ${info.versionName} (${info.longVersionCode})",
                actions = actions,
            )
        } catch (error: Exception) {
            Diagnostics.record("更新器查询失败 · ${error.javaClass.simpleName}")
            UpdaterStatus()
        } catch (error: LinkageError) {
            Diagnostics.record("更新器查询失败 · ${error.javaClass.simpleName}")
            UpdaterStatus()
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    internal fun SettingsScreen() {
        val service by SettingsStore.service.collectAsState()
        var updater by remember { mutableStateOf(UpdaterStatus()) }
        // A new or lost connection swaps service, and these remember(service) keys then reset
        // policy, version and target to their disconnected defaults until syncService fills them
        // again.
        var policy by remember(service) { mutableStateOf<OtaPolicy?>(null) }
        var lspVersion by remember(service) { mutableStateOf("未连接") }
        var targetState by remember(service) { mutableStateOf("模块服务未连接") }
        var busy by remember { mutableStateOf(false) }
        // Kept as a MutableState object, not only delegated, because settingsExport receives it
        // and writes its result message into it.
        val exportState = remember { mutableStateOf("") }
        var exportMessage by exportState
        var detailedStatus by remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()

        // Rerun on each resume, so installing or updating the updater app is picked up when the
        // user comes back.
        LaunchedEffect(resumeCount) { updater = withContext(Dispatchers.IO) { updaterStatus() } }
        // Also resets policy to the stored value on each resume, which discards any switch changes
        // not yet saved.
        LaunchedEffect(service, resumeCount) {
            syncService(service, { lspVersion = it }, { targetState = it }, { policy = it })
        }

        // Ignored while no service is connected or a save is still running.
        fun save(next: Int, restoring: Boolean = false) {
            // The service is captured once so the save and the identity check below refer to the
            // same connection.
            val current = service ?: return
            if (busy) return
            busy = true
            scope.launch {
                try {
                    // settingsSave runs on IO and reports success as a Boolean; on failure policy
                    // keeps its edits and only a message is shown.
                    val saved = withContext(Dispatchers.IO) { current.settingsSave(next) }
                    if (saved) {
                        // Skipped if the service changed while saving, so a result from the old
                        // connection never overwrites state that belongs to the new one.
                        if (service === current) policy = OtaPolicy(next)
                        Diagnostics.record(if (restoring) "全部开关已关闭" else "屏蔽配置已保存")
                        exportMessage = if (restoring) "已关闭所有拦截。若页面仍显示旧状态，请重新启动更新应用。" else "设置已保存"
                    } else {
                        exportMessage = "保存失败。可在 LSPosed 禁用模块，然后重新启动更新应用。"
                    }
                } finally {
                    // In finally so busy is cleared even when settingsSave throws; otherwise every
                    // control would stay disabled.
                    busy = false
                }
            }
        }

        // Branches are tried in order, so an unsupported build wins over an unreadable policy.
        // Example: actions {CHECK, DOWNLOAD} with policy enabled but neither action blocked falls
        // through to the last branch; blocking DOWNLOAD alone gives the configured message.
        val otaStatus = when {
            updater.actions.isEmpty() -> "未适配此构建"
            policy == null -> "配置不可读"
            policy?.enabled != true -> "已关闭"
            updater.actions.any { policy?.blocks(it) == true } -> "已配置，运行效果以更新器日志为准"
            else -> "总开关已打开，未选择拦截功能"
        }
        val deviceBuild = "Android ${Build.VERSION.RELEASE} · ${Build.DISPLAY}"
        // The launcher yields a null Uri when the user cancels the picker, and then nothing is
        // written. Otherwise the report is built from the screen's status strings and the event
        // log and written by settingsExport in a coroutine.
        val createLog = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("text/plain")
        ) { writeToUri ->
            writeToUri?.let { target ->
                val report = """
                    HyperOS OTA Blocker
                    $deviceBuild
                    Fingerprint: ${Build.FINGERPRINT}
                    LSPosed: $lspVersion
                    Target: $targetState
                    Updater: ${updater.version}
                    OTA: $otaStatus

                    ${Diagnostics.snapshot()}
                """.trimIndent()
                scope.launch { settingsExport(target, report, exportState) }
            }
        }

        Surface(modifier = Modifier.fillMaxSize()) {
            // Also disables the commit button, which is why onCommit can assert policy non-null:
            // the card is only enabled while policy is readable, the build is supported, the
            // target is ready and no save is running.
            val otaDisabled = policy == null || updater.actions.isEmpty() || targetState != "已就绪" || busy
            Column(Modifier.statusBarsPadding().navigationBarsPadding().fillMaxSize()) {
                // Zero insets because the enclosing Column already pads for the system bars;
                // otherwise the bar would be padded twice.
                MediumTopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    colors = TopAppBarDefaults.mediumTopAppBarColors(
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    windowInsets = WindowInsets(0),
                )
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(stringResource(R.string.screen_description), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (exportMessage.isNotEmpty()) Text(exportMessage, color = MaterialTheme.colorScheme.primary)
                    // Switch changes only edit the local policy; nothing reaches the service until
                    // onCommit calls save with the edited bits. onAction leaves the policy
                    // unchanged for an action the current updater does not offer, and onChange
                    // sets or clears the OtaPolicy.MASTER bit.
                    FeatureCard(stringResource(R.string.ota_switch), stringResource(R.string.ota_summary), R.drawable.uploading_cloud_2, otaStatus, stringResource(R.string.ota_warning), policy?.enabled == true, !otaDisabled, MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.onPrimary,
                        otaActionLabel = stringResource(R.string.ota_action_label),
                        otaActions = updater.actions,
                        otaBlocks = { policy?.blocks(it) == true },
                        onAction = { action, enabled -> policy = policy?.let { current ->
                            if (action in updater.actions) current.set(action.bit, enabled) else current
                        } },
                        onChange = { enabled -> policy = policy?.set(OtaPolicy.MASTER, enabled) }, onCommit = { save(policy!!.bits) })
                    val clipboard = LocalClipboard.current
                    // The dialog text is built at click time, so it reflects the status shown at
                    // that moment.
                    TextButton(
                        { detailedStatus = "OTA 拦截：$otaStatus\n更新器：${updater.version}\nLSPosed：$lspVersion\n目标：$targetState" },
                        Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.detailed_status)) }
                    // setClipEntry suspends, so it runs in the screen's scope; only the event log
                    // is copied, without the device header that export adds.
                    Button({ scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("HyperOS OTA Blocker", Diagnostics.snapshot()))) } }, Modifier.fillMaxWidth(), !busy, colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary), shape = CardDefaults.shape) { Text(stringResource(R.string.copy_log)) }
                    // The string is only the suggested file name; the user picks the final
                    // location in the system picker.
                    OutlinedButton({ createLog.launch("hyperos-ota-blocker-diagnostics.txt") }, Modifier.fillMaxWidth(), !busy) { Text(stringResource(R.string.export_diagnostics)) }
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("$deviceBuild · Fingerprint ${Build.FINGERPRINT}\nLSPosed $lspVersion · Target $targetState", Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(MaterialTheme.colorScheme.surfaceContainerLow).padding(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    // Writes 0 directly, ignoring any unsaved edits, and marks the save as a
                    // restore so a different message and log line are used.
                    OutlinedButton({ save(0, true) }, Modifier.fillMaxWidth(), !busy) { Text(stringResource(R.string.restore_defaults)) }
                }
            }
        }
        // Shown while detailedStatus holds text; both dismissing and OK clear it.
        detailedStatus?.let { status ->
            AlertDialog({ detailedStatus = null }, confirmButton = { TextButton(onClick = { detailedStatus = null }) { Text("OK") } }, title = { Text(stringResource(R.string.detailed_status)) }, text = { Text(status) })
        }
    }
}

@Composable
private fun Status(label: String, value: String) {
    Text(label, style = MaterialTheme.typography.labelMedium)
    Text(value, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The label takes all width left over, pushing the switch to the row's end.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked, onChange, enabled = enabled)
    }
}

/**
 * Everything in the card, the commit button included, is disabled while enabled is false.
 */
@Composable
private fun FeatureCard(
    title: String,
    summary: String,
    icon: Int,
    status: String,
    warning: String,
    checked: Boolean,
    enabled: Boolean,
    iconColors: Pair<Color, Color>,
    otaActionLabel: String,
    otaActions: Set<OtaAction>,
    otaBlocks: (OtaAction) -> Boolean,
    onAction: (OtaAction, Boolean) -> Unit,
    onChange: (Boolean) -> Unit,
    onCommit: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(
                painterResource(icon),
                contentDescription = null,
                modifier = Modifier.clip(MaterialTheme.shapes.medium).background(iconColors.first).padding(8.dp),
                tint = iconColors.second,
            )
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Status("状态", status)
            Text(warning, color = MaterialTheme.colorScheme.error)
            // The master switch reuses the card title as its label.
            Toggle(title, checked, enabled, onChange)
            Text(otaActionLabel, style = MaterialTheme.typography.labelMedium)
            // One switch per action the updater offers, checked when the policy blocks it; with an
            // empty set only the master switch shows.
            otaActions.forEach { action ->
                Toggle(action.label, otaBlocks(action), enabled) { onAction(action, it) }
            }
            Button(onCommit, Modifier.fillMaxWidth(), enabled) { Text("保存") }
        }
    }
}
