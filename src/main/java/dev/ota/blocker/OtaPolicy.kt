/*
 * Wraps the policy bits kept under KEY in the GROUP preferences. MASTER turns blocking on, and
 * each action has its own bit.
 */
package dev.ota.blocker

@JvmInline
value class OtaPolicy(val bits: Int = 0) {
    val enabled: Boolean get() = bits and MASTER != 0

    fun selected(action: OtaAction): Boolean = bits and action.bit != 0

    /**
     * Both bits must be set: bits 5 with an action bit of 4 blocks, but bits 4 does not.
     */
    fun blocks(action: OtaAction): Boolean = enabled && selected(action)

    fun set(bit: Int, checked: Boolean): OtaPolicy {
        // Example: bits 5 with set(4, false) gives 1.
        val next = if (checked) bits or bit else bits and bit.inv()
        return OtaPolicy(next)
    }

    companion object {
        const val GROUP = "ota_policy"
        const val KEY = "flags_v1"
        const val MASTER = 1
    }
}
