/*
 * Saves a policy built from an int through SettingsStore; any Exception or LinkageError is logged
 * and gives false.
 */
package dev.ota.blocker

import io.github.libxposed.service.XposedService

suspend fun XposedService.settingsSave(next: Int): Boolean = try {
    SettingsStore.write(this, OtaPolicy(next))
} catch (error: Exception) {
    Diagnostics.record("设置保存失败 · ${error.javaClass.simpleName}")
    false
} catch (error: LinkageError) {
    Diagnostics.record("设置保存失败 · ${error.javaClass.simpleName}")
    false
}
