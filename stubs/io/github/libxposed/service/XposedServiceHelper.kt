// Stand-in for the libxposed service library (see XposedService.kt): passes the framework's binding
// and its death on to the app's listeners.
package io.github.libxposed.service

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)

        fun onServiceDied(service: XposedService)
    }

    private val listeners = LinkedHashSet<OnServiceListener>()

    @Synchronized
    fun registerListener(listener: OnServiceListener) {
        listeners += listener
    }

    /** Called by the framework when it binds the module's app. */
    @Synchronized
    fun bind(service: XposedService) = listeners.forEach { it.onServiceBind(service) }

    /** Called by the framework when that binding dies. */
    @Synchronized
    fun die(service: XposedService) = listeners.forEach { it.onServiceDied(service) }
}
