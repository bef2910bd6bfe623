// Stand-in for the libxposed API (see XposedInterface.kt): a module's base class, which hands its
// calls on to the framework that loaded it.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Method

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    private lateinit var framework: XposedInterface

    /** Called by the framework once, before any callback. */
    fun attachFramework(framework: XposedInterface) {
        this.framework = framework
    }

    override fun hook(origin: Method): XposedInterface.HookBuilder = framework.hook(origin)

    override fun log(priority: Int, tag: String, message: String) = framework.log(priority, tag, message)

    override fun getRemotePreferences(group: String): SharedPreferences = framework.getRemotePreferences(group)
}
