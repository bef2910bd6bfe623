package dev.ota.blocker

import io.github.libxposed.service.XposedService

suspend fun XposedService.settingsSave(next: Int): Boolean = try {
    SettingsStore.write(this, OtaPolicy(next))
} catch (t: Exception) {
    Diagnostics.record("设置保存失败 · ${t.javaClass.simpleName}")
    false
} catch (t: LinkageError) {
    Diagnostics.record("设置保存失败 · ${t.javaClass.simpleName}")
    false
}
