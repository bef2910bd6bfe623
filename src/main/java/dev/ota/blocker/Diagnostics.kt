/*
 * Logs each message to logcat and keeps only the latest 100, timestamped, in memory for copying or
 * export; both calls are synchronized.
 */
package dev.ota.blocker

import android.util.Log
import java.time.Instant

object Diagnostics {

    const val TAG = "HyperOtaBlocker"

    private const val LIMIT = 100

    private val events = ArrayDeque<String>()

    @Synchronized
    fun record(message: String) {
        Log.i(TAG, message)
        if (events.size == LIMIT) events.removeFirst()
        events.addLast("${Instant.now()}  $message")
    }

    @Synchronized
    fun snapshot(): String = events
        .joinToString("\n")
        .ifBlank { "当前设置进程暂无事件。" }
}
