// Stand-in for the libxposed API (see ../XposedInterface.kt): thrown when the framework can't hook.
package io.github.libxposed.api.error

class XposedFrameworkError(message: String) : Error(message)
