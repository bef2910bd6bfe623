/*
 * Writes a diagnostics report to a Uri on the IO dispatcher and turns the outcome into a status
 * message.
 */
package dev.ota.blocker

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.settingsExport(uri: Uri, report: String, message: MutableState<String>) {
    // Stream I/O runs on the IO dispatcher, off the caller's thread.
    val exported = withContext(Dispatchers.IO) { exportDiagnostics(this@settingsExport, uri, report) }
    message.value = if (exported) "已导出诊断信息" else "导出失败"
}

/**
 * Writes the report to the Uri the document picker gave. A failure is recorded and gives false.
 */
fun exportDiagnostics(context: Context, uri: Uri, report: String): Boolean = try {
    // A null stream throws IllegalStateException, which is caught below as a failure.
    checkNotNull(context.contentResolver.openOutputStream(uri)).bufferedWriter().use { it.write(report) }
    true
} catch (error: Exception) {
    Diagnostics.record("诊断导出失败 · ${error.javaClass.simpleName}")
    false
} catch (error: LinkageError) {
    Diagnostics.record("诊断导出失败 · ${error.javaClass.simpleName}")
    false
}
