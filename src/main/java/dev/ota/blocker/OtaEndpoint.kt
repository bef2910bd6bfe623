package dev.ota.blocker

import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal data class OtaEndpoint(
    val action: OtaAction,
    val process: String,
    val owner: String,
    val name: String,
    val parameters: List<String>,
    val returnType: String = "void",
    val streamingPayloadIndex: Int? = null,
    val result: Any? = null,
    val applies: (List<*>) -> Boolean = { true },
) {
    fun shouldBlock(policy: OtaPolicy, args: List<*>): Boolean {
        // With DOWNLOAD blocked, a non-null argument at streamingPayloadIndex blocks this endpoint
        // whatever its own action. applies must still pass.
        val releaseDownload = policy.blocks(OtaAction.DOWNLOAD) && streamingPayloadIndex?.let(args::get) != null
        return (policy.blocks(action) || releaseDownload) && applies(args)
    }

    // Loads without running static initializers. single throws unless exactly one concrete method
    // matches name, parameter type names and return type.
    fun resolve(loader: ClassLoader): Method = Class.forName(owner, false, loader)
        .declaredMethods
        .single { method ->
            method.name == name &&
                method.parameterTypes.map(Class<*>::getName) == parameters &&
                method.returnType.name == returnType &&
                !Modifier.isAbstract(method.modifiers)
        }
}
