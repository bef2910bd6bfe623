/*
 * Four updater actions, each with its own policy bit and switch label.
 */
package dev.ota.blocker

enum class OtaAction(val bit: Int, val label: String) {
    CHECK(1 shl 1, "禁止检测系统更新"),
    DOWNLOAD(1 shl 2, "禁止自动下载更新"),
    INSTALL(1 shl 3, "禁止自动安装更新"),
    REMINDER(1 shl 4, "隐藏系统更新提醒"),
}
