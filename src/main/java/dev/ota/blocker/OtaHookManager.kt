/*
 * Hooks the resolved methods of each endpoint group so that, while the stored policy says to
 * block, they return the rule's canned result instead of running. Endpoints are grouped by action.
 * Each group resolves all its methods, hooks them one by one, and only then flips a shared ready
 * flag. Until that flag is set, the group's hooks pass straight through. The policy is re-read
 * from preferences on every intercepted call, so a changed setting applies without reinstalling
 * hooks. Failures are sent to Diagnostics and abandon only the affected group.
 */
package dev.ota.blocker

import android.content.SharedPreferences
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.error.XposedFrameworkError
import java.util.concurrent.atomic.AtomicBoolean

class OtaHookManager(
    private val module: OtaModule,
    private val preferences: SharedPreferences,
) {
    fun install(endpoints: List<OtaEndpoint>, loader: ClassLoader) {
        endpoints.groupBy { it.action }.forEach { (action, rules) ->
            try {
                // Every method is resolved before any hook is placed, so a resolution failure ends
                // up in the outer catch and leaves the group with no hooks at all.
                val methods = rules.map { it to it.resolve(loader) }
                // Interceptors pass calls through until every method of the group is hooked.
                val ready = AtomicBoolean()
                // If hooking fails partway, the hooks already placed stay installed, but ready is
                // never set, so they keep calling proceed.
                try {
                    methods.forEach { (rule, method) ->
                        val notified = AtomicBoolean()
                        module.hook(method)
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept { chain ->
                                if (ready.get()) {
                                    // Any failure while reading or evaluating the policy counts as
                                    // not blocked, and the call falls through to proceed.
                                    val blocked = try {
                                        // A missing key reads as 0, which clears the MASTER bit,
                                        // so nothing is blocked until a policy has been written.
                                        rule.shouldBlock(
                                            policy = OtaPolicy(preferences.getInt(OtaPolicy.KEY, 0)),
                                            args = chain.args,
                                        )
                                    } catch (error: Exception) {
                                        Diagnostics.record("配置读取失败 · ${error.javaClass.simpleName}")
                                        false
                                    } catch (error: LinkageError) {
                                        Diagnostics.record("配置读取失败 · ${error.javaClass.simpleName}")
                                        false
                                    }
                                    if (blocked) {
                                        // Only the first interception per method is logged.
                                        if (notified.compareAndSet(false, true)) {
                                            // A logging failure is only recorded, and the blocked
                                            // result is still returned below.
                                            try {
                                                module.log(
                                                    Log.INFO,
                                                    Diagnostics.TAG,
                                                    "已拦截 ${method.declaringClass.name}.${method.name}",
                                                )
                                            } catch (error: Exception) {
                                                Diagnostics.record("LSPosed 日志写入失败 · ${error.javaClass.simpleName}")
                                            } catch (error: LinkageError) {
                                                Diagnostics.record("LSPosed 日志写入失败 · ${error.javaClass.simpleName}")
                                            }
                                        }
                                        return@intercept rule.result
                                    }
                                }
                                // Reached while the group is not yet ready, or when the rule does
                                // not block this call.
                                chain.proceed()
                            }
                    }
                } catch (error: XposedFrameworkError) {
                    Diagnostics.record("Hook 安装失败 · $action · ${error.javaClass.simpleName}")
                    // Skips setting ready and skips the success log for this action only; other
                    // groups still install.
                    return@forEach
                }
                // Set only after every method in the group has been hooked without error.
                ready.set(true)
                try {
                    module.log(
                        Log.INFO,
                        Diagnostics.TAG,
                        "已注册 $action · ${methods.size} 个入口",
                    )
                } catch (error: Exception) {
                    Diagnostics.record("LSPosed 日志写入失败 · ${error.javaClass.simpleName}")
                } catch (error: LinkageError) {
                    Diagnostics.record("LSPosed 日志写入失败 · ${error.javaClass.simpleName}")
                }
            } catch (error: Exception) {
                Diagnostics.record("Hook 安装失败 · $action · ${error.javaClass.simpleName}")
            } catch (error: LinkageError) {
                Diagnostics.record("Hook 安装失败 · $action · ${error.javaClass.simpleName}")
            }
        }
    }
}
