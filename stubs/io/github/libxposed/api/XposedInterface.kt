// Stand-in for the libxposed API, which no registry here serves: only the members this module
// calls. The framework behind them is the plain stand-in in stubs/lsposed.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Method

interface XposedInterface {
    enum class ExceptionMode { PROTECTIVE }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val args: List<Any?>

        fun proceed(): Any?
    }

    interface HookBuilder {
        fun setExceptionMode(mode: ExceptionMode): HookBuilder

        fun intercept(hooker: Hooker)
    }

    fun hook(origin: Method): HookBuilder

    fun log(priority: Int, tag: String, message: String)

    fun getRemotePreferences(group: String): SharedPreferences
}
