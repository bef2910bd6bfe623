/*
 * Records the process name at load time. On the first package ready in that process, it picks the
 * one verified profile that matches the app and keeps only the endpoints declared for this
 * process. It then hands those to OtaHookManager along with the remote policy preferences. Errors
 * are recorded rather than thrown.
 */
package dev.ota.blocker

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

class OtaModule : XposedModule() {
    private var process: String? = null

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        process = param.processName
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        // Later packages loaded into the same process are ignored.
        if (!param.isFirstPackage) return
        try {
            // More than one matching profile counts as no match.
            val profile = UpdaterProfiles.verified.singleOrNull { it.matches(param.applicationInfo) }
                ?: return
            // If onModuleLoaded never set the process name, no endpoint matches and nothing is
            // hooked.
            val endpoints = profile.endpoints.filter { it.packageName == process }
            if (endpoints.isEmpty()) return
            OtaHookManager(
                module = this,
                preferences = getRemotePreferences(OtaPolicy.GROUP),
            ).install(endpoints, param.classLoader)
        } catch (error: Exception) {
            Diagnostics.record("更新器适配失败 · ${error.javaClass.simpleName}")
        } catch (error: LinkageError) {
            Diagnostics.record("更新器适配失败 · ${error.javaClass.simpleName}")
        }
    }
}
