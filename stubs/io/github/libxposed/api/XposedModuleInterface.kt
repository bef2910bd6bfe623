// Stand-in for the libxposed API (see XposedInterface.kt): the callbacks a module receives.
package io.github.libxposed.api

import android.content.pm.ApplicationInfo

interface XposedModuleInterface {
    class ModuleLoadedParam(val processName: String)

    class PackageReadyParam(
        val isFirstPackage: Boolean,
        val applicationInfo: ApplicationInfo,
        val classLoader: ClassLoader,
    )

    fun onModuleLoaded(param: ModuleLoadedParam) {}

    fun onPackageReady(param: PackageReadyParam) {}
}
