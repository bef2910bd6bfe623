/*
 * Pairs a version text, which has a fixed default, with a set of actions.
 */
package dev.ota.blocker

internal data class UpdaterStatus(
    val version: String = "未确认",
    val actions: Set<OtaAction> = emptySet(),
)
