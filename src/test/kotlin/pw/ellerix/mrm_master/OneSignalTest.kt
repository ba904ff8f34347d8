/*
 * Checks the onesignal_app channel. prepare validates and stores an app id. state reports whether
 * that id is bound to a given phone. restart relaunches MainActivity through a helper activity.
 * The SDK keeps the first app id of the process, so a later prepare with another id shows that id
 * as selected but does not verify it.
 */
package pw.ellerix.mrm_master

import android.content.Intent
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OneSignalTest {
    private val channel = "pw.ellerix.mrm/onesignal_app"
    /**
     * This is a lowercase UUID. prepare receives it in uppercase and must return it in lowercase.
     */
    private val first = "3f2a1c4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b"
    private val host = Host()

    private fun state(phone: String? = null) = host.call(channel, "state", mapOf("phone" to phone)).value as Map<*, *>

    @Test
    fun prepareValidatesSavesAndBindsThePhone() {
        // Both malformed ids are refused with the onesignal_app error code.
        assertEquals("onesignal_app", host.call(channel, "prepare", mapOf("appId" to "not-an-id")).code)
        assertEquals("onesignal_app", host.call(channel, "prepare", mapOf("appId" to "00000000-0000-0000-0000-000000000000")).code)
        val prepared = host.call(channel, "prepare", mapOf("appId" to first.uppercase())).value as Map<*, *>
        assertEquals(first, prepared["appId"])
        assertEquals(first, prepared["selectedAppId"])
        assertNotNull(prepared["appIdUpdatedAt"])
        assertNotNull(prepared["subscriptionId"])
        // The SDK keeps the first id of the process: another is selected but not verified.
        val other = host.call(channel, "prepare", mapOf("appId" to "11111111-2222-4333-8444-555555555555")).value as Map<*, *>
        // appId and appIdUpdatedAt stay those of the first id, because the running SDK keeps it.
        assertEquals(first, other["appId"])
        assertEquals(prepared["appIdUpdatedAt"], other["appIdUpdatedAt"])
        // Before login no external id is set, so even the matching phone gets no bound time.
        assertNull(state("9001234567")["appIdBoundAt"])
        OneSignal.login("9001234567")
        assertNotNull(state("9001234567")["appIdBoundAt"])
        // Binding is per phone: a missing phone or a different one reports no bound time.
        assertNull(state()["appIdBoundAt"])
        assertNull(state("9007654321")["appIdBoundAt"])
    }

    @Test
    fun restartRelaunchesThroughTheHelperOnceAMinute() {
        host.call(channel, "prepare", mapOf("appId" to "11111111-2222-4333-8444-555555555555"))
        host.call(channel, "restart")
        // 1.5 s of simulated time lets the helper finish and the new MainActivity start.
        host.pass(1_500)
        val names = host.activities.map { it.get().javaClass.simpleName }
        assertEquals(listOf("MainActivity", "OneSignalRestartActivity", "MainActivity"), names)
        // The first MainActivity and the helper are both destroyed; only the relaunched
        // MainActivity is alive.
        assertEquals(listOf(true, true, false), host.activities.map { it.get().isDestroyed })
        host.call(channel, "restart")
        host.pass(1_500)
        // A second restart within the minute starts no activity, so the count stays at three.
        assertEquals(3, host.activities.size)
    }

    @Test
    fun fixtureExtraIsIgnoredOnAProductionBuild() {
        host.app.startActivity(Intent(host.app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(OneSignalAppMigration.TEST_EXTRA, "aaaaaaaa-bbbb-4ccc-8ddd-eeeeeeeeeeee"))
        host.idle()
        // The test extra is ignored, so no app id is selected.
        assertNull(state()["selectedAppId"])
    }
}
