/*
 * Tracks the current LSPosed service binding as a StateFlow. It reads and writes the policy bits
 * through that service's remote preferences, and writes succeed only through the binding currently
 * held.
 */
package dev.ota.blocker

import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SettingsStore : XposedServiceHelper.OnServiceListener {
    private val connection = MutableStateFlow<XposedService?>(null)

    val service: StateFlow<XposedService?> = connection.asStateFlow()

    override fun onServiceBind(service: XposedService) {
        Diagnostics.record("收到 LSPosed 服务连接")
        connection.value = service
    }

    override fun onServiceDied(service: XposedService) {
        // Clears the binding only if the service that died is still the current one, so a late
        // death notice from an older service cannot drop a newer binding.
        if (connection.compareAndSet(service, null)) {
            Diagnostics.record("LSPosed 服务已断开")
        }
    }

    /**
     * Reads are not checked against the current binding, and a missing key yields policy 0.
     */
    fun read(service: XposedService): OtaPolicy = OtaPolicy(
        service.getRemotePreferences(OtaPolicy.GROUP).getInt(OtaPolicy.KEY, 0),
    )

    fun write(service: XposedService, policy: OtaPolicy): Boolean {
        // Rejects writes through a service that is no longer the current connection. commit
        // returns whether the write succeeded.
        if (connection.value !== service) return false
        return service.getRemotePreferences(OtaPolicy.GROUP)
            .edit()
            .putInt(OtaPolicy.KEY, policy.bits)
            .commit()
    }
}
