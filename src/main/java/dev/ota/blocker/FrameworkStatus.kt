package dev.ota.blocker

/**
 * policy may be null, so readers must handle the absent case.
 */
private data class FrameworkStatus(
    val version: String,
    val target: String,
    val policy: OtaPolicy?,
)
