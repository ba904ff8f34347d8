/*
 * Boots the app under Robolectric and sends one call to each platform channel, checking for the
 * expected value, error code or not-implemented result. A failure here points to start-up or
 * channel registration rather than to a single feature.
 */
package pw.ellerix.mrm_master

import io.flutter.FlutterInjector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun appLaunchesAndEveryChannelAnswers() {
        val host = Host()
        assertTrue(FlutterInjector.instance().flutterLoader().initialized())
        assertTrue(host.main.hasWindowFocus())
        // On a fresh start no app id has been prepared, so the state map's appId is null.
        assertEquals(null, host.call("pw.ellerix.mrm/onesignal_app", "state").value.let { (it as Map<*, *>)["appId"] })
        // An empty number is answered at once with the no_number code.
        assertEquals("no_number", host.call("pw.ellerix.mrm/phone", "call", mapOf("number" to "")).code)
        assertEquals(null, host.call("pw.ellerix.mrm/sip", "stop").code)
        assertEquals(1L, host.call("pw.ellerix.mrm/update", "getVersionCode").value)
        assertEquals(null, host.call("pw.ellerix.mrm/notify_prefs", "takeLaunchPayload").code)
        assertTrue((host.call("pw.ellerix.mrm/metrics", "collect").value as Map<*, *>).containsKey("cores"))
        assertTrue((host.call("mrm_alarm", "deviceInfo").value as String).contains("Android"))
        // An unknown method on a registered channel must give notImplemented, not an error.
        assertTrue(host.call("mrm_alarm", "noSuchMethod").notImplemented)
    }
}
