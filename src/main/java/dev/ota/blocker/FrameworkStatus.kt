package dev.ota.blocker

import io.github.libxposed.service.XposedService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * policy may be null, so readers must handle the absent case.
 */
private data class FrameworkStatus(
    val version: String,
    val target: String,
    val policy: OtaPolicy?,
)

/**
 * With no service nothing changes. Otherwise the framework's version, the target state ("已就绪"
 * only when the scope holds the updater) and the policy are read off the main thread; a policy that
 * can't be read is recorded and handed on as null.
 */
suspend fun syncService(
    service: XposedService?,
    onVersion: (String) -> Unit,
    onTarget: (String) -> Unit,
    onPolicy: (OtaPolicy?) -> Unit,
) {
    if (service == null) return
    val status = withContext(Dispatchers.IO) {
        val policy = try {
            SettingsStore.read(service)
        } catch (error: Exception) {
            Diagnostics.record("配置读取失败 · ${error.javaClass.simpleName}")
            null
        } catch (error: LinkageError) {
            Diagnostics.record("配置读取失败 · ${error.javaClass.simpleName}")
            null
        }
        FrameworkStatus(
            version = "${service.frameworkName} ${service.frameworkVersion}",
            target = if (UpdaterProfiles.UPDATER in service.scope) "已就绪" else "作用域未包含更新器",
            policy = policy,
        )
    }
    onVersion(status.version)
    onTarget(status.target)
    onPolicy(status.policy)
}
