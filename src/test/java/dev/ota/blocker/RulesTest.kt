/*
 * Plain JUnit checks of the policy bit rules and of Diagnostics with no events.
 */
package dev.ota.blocker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun policyBlocksOnlyWithMasterAndActionBit() {
        // Together these pin MASTER at 1 and DOWNLOAD's bit at 4: 5 has both, 4 lacks MASTER, and
        // clearing 4 from 5 leaves 1.
        assertTrue(OtaPolicy(5).blocks(OtaAction.DOWNLOAD))
        assertFalse(OtaPolicy(4).blocks(OtaAction.DOWNLOAD))
        assertFalse(OtaPolicy(5).blocks(OtaAction.CHECK))
        assertEquals(OtaPolicy(1), OtaPolicy(5).set(OtaAction.DOWNLOAD.bit, false))
        assertEquals(OtaPolicy(3), OtaPolicy(2).set(OtaPolicy.MASTER, true))
    }

    @Test
    fun diagnosticsWithoutEventsGivesEmptyText() {
        assertEquals("当前设置进程暂无事件。", Diagnostics.snapshot())
    }
}
