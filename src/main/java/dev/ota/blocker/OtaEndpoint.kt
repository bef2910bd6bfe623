package dev.ota.blocker

import java.lang.reflect.Method
import java.lang.reflect.Modifier

data class OtaEndpoint(
    val action: OtaAction,
    val packageName: String,
    val className: String,
    val methodName: String,
    val parameterTypes: List<String>,
    val expectedReturnType: String = "void",
    val streamingPayloadIndex: Int? = null,
    val result: Any? = null,
    val matcher: (List<*>) -> Boolean = { true },
) {
    fun shouldBlock(policy: OtaPolicy, args: List<*>): Boolean {
        // With DOWNLOAD blocked, a non-null argument at streamingPayloadIndex blocks this endpoint
        // whatever its own action. matcher must still pass.
        val streamingDownload = policy.blocks(OtaAction.DOWNLOAD) && streamingPayloadIndex?.let(args::get) != null
        return (policy.blocks(action) || streamingDownload) && matcher(args)
    }

    // Loads without running static initializers. single throws unless exactly one concrete method
    // matches methodName, parameterTypes and expectedReturnType.
    fun resolve(loader: ClassLoader): Method = Class.forName(className, false, loader)
        .declaredMethods
        .single { method ->
            method.name == methodName &&
                method.parameterTypes.map(Class<*>::getName) == parameterTypes &&
                method.returnType.name == expectedReturnType &&
                !Modifier.isAbstract(method.modifiers)
        }
}
