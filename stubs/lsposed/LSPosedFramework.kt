// Plain stand-in for the LSPosed framework, the host that loads this module; it can't patch a
// running process, so a hooked method runs through its interceptors only when called through call().
// Remote preferences are one store per group, shared by the module and the app's service.
package lsposed

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageReadyParam
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.Method

class LSPosedFramework(private val context: Context) : XposedInterface {
    val hooks = LinkedHashMap<Method, MutableList<XposedInterface.Hooker>>()
    val logs = mutableListOf<String>()

    /**
     * A private SharedPreferences file of the app, named per group, that both sides may write;
     * LSPosed instead keeps remote preferences in its own storage, read-only in the hooked
     * process.
     */
    override fun getRemotePreferences(group: String): SharedPreferences =
        context.getSharedPreferences("lsposed_remote_$group", Context.MODE_PRIVATE)

    override fun log(priority: Int, tag: String, message: String) {
        logs += "$tag: $message"
        println("[LSPosed] $tag: $message")
    }

    override fun hook(origin: Method): XposedInterface.HookBuilder {
        return object : XposedInterface.HookBuilder {
            override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = this

            override fun intercept(hooker: XposedInterface.Hooker) {
                hooks.getOrPut(origin) { mutableListOf() } += hooker
            }
        }
    }

    /** Binds the module's app through XposedServiceHelper, as the framework does once it runs. */
    fun bindService(scope: List<String>): XposedService =
        XposedService("LSPosed", "stand-in (101)", scope, ::getRemotePreferences).also(XposedServiceHelper::bind)

    /** Loads the class named in META-INF/xposed/java_init.list into a process and hands it a package. */
    fun load(process: String, app: ApplicationInfo, loader: ClassLoader, firstPackage: Boolean = true): XposedModule {
        val entry = checkNotNull(loader.getResourceAsStream("META-INF/xposed/java_init.list"))
            .bufferedReader().use { it.readLines().first(String::isNotBlank).trim() }
        val module = Class.forName(entry, true, loader).getDeclaredConstructor().newInstance() as XposedModule
        module.attachFramework(this)
        module.onModuleLoaded(ModuleLoadedParam(process))
        module.onPackageReady(PackageReadyParam(firstPackage, app, loader))
        return module
    }

    /** Calls a method as the hooked process would: through its interceptors in order, then the original. */
    fun call(method: Method, receiver: Any?, vararg args: Any?): Any? = proceed(method, receiver, args.toList(), 0)

    private fun proceed(method: Method, receiver: Any?, args: List<Any?>, index: Int): Any? {
        val hooker = hooks[method]?.getOrNull(index)
            ?: return method.apply { isAccessible = true }.invoke(receiver, *args.toTypedArray())
        var proceeded = false
        val chain = object : XposedInterface.Chain {
            override val args = args

            override fun proceed(): Any? {
                proceeded = true
                return proceed(method, receiver, args, index + 1)
            }
        }
        return try {
            hooker.intercept(chain)
        } catch (error: Throwable) {
            // PROTECTIVE: an interceptor that throws lets the call go on; what the original throws stays.
            if (proceeded) throw error
            log(android.util.Log.WARN, "LSPosed", "拦截器异常 · ${error.javaClass.simpleName}")
            proceed(method, receiver, args, index + 1)
        }
    }
}
