package dev.ota.blocker

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.settingsExport(uri: Uri, report: String, message: MutableState<String>) {
    // File I/O runs on the IO dispatcher; the message updates only after it returns.
    val exported = withContext(Dispatchers.IO) { exportDiagnostics(this@settingsExport, uri, report) }
    message.value = if (exported) "已导出诊断信息" else "导出失败"
}
