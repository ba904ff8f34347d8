/*
 * Drives the alarm plugin end to end under Robolectric: each test delivers pushes through
 * Host.push as OneSignal's server would, then checks three things. These are the queue read back
 * over the "mrm_alarm" channel, how many AlarmActivity screens are open, and whether AlarmSiren is
 * sounding. Dedup, object-handled filtering, reconcile, group trimming, the stuck-screen timeout
 * and popup-off mode are each covered by one test.
 */
package pw.ellerix.mrm_alarm

import android.app.KeyguardManager
import android.app.NotificationManager
import io.flutter.embedding.engine.dart.DartExecutor
import android.os.Looper
import android.os.Vibrator
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pw.ellerix.mrm_master.Host

@RunWith(RobolectricTestRunner::class)
class AlarmCoreTest {
    /**
     * JUnit builds a new test instance per test method, so every test gets a fresh Host whose init
     * starts the app from its launcher intent.
     */
    private val host = Host()

    /**
     * AlarmSiren is queried without an instance, so its state outlives one Host; close finishes
     * the screens and stops the siren so nothing carries into the next test.
     */
    @After
    fun close() = host.close()

    /**
     * takeQueue answers with a list of JSON strings, each parsed here; tests read it twice in a
     * row and expect the same entries, so reading does not empty the queue.
     */
    private fun queue() = (host.call("mrm_alarm", "takeQueue").value as List<*>).map { JSONObject(it as String) }

    /**
     * Screens already finishing but not yet destroyed are left out of the count.
     */
    private fun screens() = host.activities.count { it.get() is AlarmActivity && !it.get().isFinishing }

    /**
     * For example, group("42", "43") yields a complete schema-1 group of two DistributedToMaster
     * objects, with eventIds "e42" and "e43" and eventTimeMs 1000 each.
     */
    private fun group(vararg ids: String) = JSONObject().put("schemaVersion", 1).put("complete", true).put(
        "objects",
        JSONArray(ids.map { JSONObject().put("objectId", it).put("eventId", "e$it").put("eventTimeMs", 1_000L).put("objectType", "DistributedToMaster") }),
    )

    @Test
    fun alarmPushQueuesOpensScreenAndSoundsSiren() {
        host.push("NewBid", "p1", "mObjectId" to "42", title = "Заявка", body = "Пл1")

        assertEquals(listOf("p1"), queue().map { it.getString("pushId") })
        // The entry carries the push's mObjectId under the key "id".
        assertEquals("42", queue()[0].getString("id"))
        assertEquals(1, screens())
        assertTrue(AlarmSiren.isActive())
    }

    @Test
    fun screenWhoseFirstFrameNeverComesIsClosedOnceUnlocked() {
        // No Dart code: nothing draws the alarm screen's first frame. Vibration alone stands for
        // the siren here, as a looping sound can't be fast-forwarded.
        DartExecutor.dartProgram = null
        // With sound off, vibration is the only sign the siren is on.
        host.call("pw.ellerix.mrm/notify_prefs", "setFlags", mapOf("sound" to false))
        val keyguard = shadowOf(host.app.getSystemService(KeyguardManager::class.java))
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
        keyguard.setKeyguardLocked(true)
        host.push("NewBid", "p1", "mObjectId" to "42")
        // While the keyguard stays locked, 16 s without a first frame leave the screen open and
        // vibrating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        host.idle()
        assertEquals(1, screens())
        assertTrue(vibrator.isVibrating)
        keyguard.setKeyguardLocked(false)
        // Once unlocked, another 16 s close the screen that never drew and stop the vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        host.idle()
        assertEquals(0, screens())
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun redeliveryIsDuplicateWhileQueuedAndAfterRemoval() {
        host.push("NewBid", "p1", "mObjectId" to "42")
        // The same pushId delivered again adds no second entry and no second screen.
        host.push("NewBid", "p1", "mObjectId" to "42")
        assertEquals(1, queue().size)
        assertEquals(1, screens())

        host.call("mrm_alarm", "removePushes", listOf("p1"))
        // After removePushes, p1 is still recognised as already seen, so the queue stays empty.
        host.push("NewBid", "p1", "mObjectId" to "42")
        assertEquals(emptyList<JSONObject>(), queue())
    }

    @Test
    fun distributionForRecentlyHandledObjectIsDropped() {
        assertEquals(true, host.call("mrm_alarm", "noteBidHandled", mapOf("id" to "42", "reason" to "взята")).value)
        val now = System.currentTimeMillis()
        // An event a minute older than the handling is dropped with no screen.
        host.push("DistributedToMaster", "d1", "mObjectId" to "42", "eventTimeMs" to now - 60_000)
        assertEquals(emptyList<JSONObject>(), queue())
        assertEquals(0, screens())

        // A newer event for the handled object, and another object, still sound.
        host.push("DistributedToMaster", "d2", "mObjectId" to "42", "eventTimeMs" to now + 60_000)
        host.push("DistributedToMaster", "d3", "mObjectId" to "43", "eventTimeMs" to now - 60_000)
        // The queue keeps delivery order.
        assertEquals(listOf("d2", "d3"), queue().map { it.getString("pushId") })
    }

    @Test
    fun removeForObjectOnGroupKeepsItsOtherObjects() {
        host.push("DistributedToMaster", "g1", "mObjectId" to "42", "NotificationGroup" to group("42", "43", "44"))
        host.push("NewBid", "p1", "mObjectId" to "43")

        // Here 2 counts p1 removed and g1 trimmed; g1 keeps only 42 and 44.
        assertEquals(2, host.call("mrm_alarm", "removeForObject", "43").value)
        val left = queue()
        assertEquals(listOf("g1"), left.map { it.getString("pushId") })
        val objects = left[0].getJSONObject("group").getJSONArray("objects")
        assertEquals(listOf("42", "44"), (0 until objects.length()).map { objects.getJSONObject(it).getString("objectId") })

        assertEquals(1, host.call("mrm_alarm", "removeForObject", "42").value)
        // Removing the group's last object removes the whole entry.
        assertEquals(1, host.call("mrm_alarm", "removeForObject", "44").value)
        assertEquals(emptyList<JSONObject>(), queue())
    }

    @Test
    fun reconcileDropsOnlyWithCompleteListAndOnlyDistributions() {
        host.push("DistributedToMaster", "d1", "mObjectId" to "42")
        host.push("NewBid", "p1", "mObjectId" to "42")
        val args = mapOf("snapshot" to listOf("42"), "live" to emptyList<String>())

        // With mine false nothing is dropped and the answer is an empty list.
        assertEquals(emptyList<String>(), host.call("mrm_alarm", "reconcileDistributions", args + ("mine" to false)).value)
        assertEquals(listOf("d1", "p1"), queue().map { it.getString("pushId") })

        // With mine true, the DistributedToMaster entry for 42 goes and its id is returned; the
        // NewBid entry p1 for the same object stays.
        assertEquals(listOf("42"), host.call("mrm_alarm", "reconcileDistributions", args + ("mine" to true)).value)
        assertEquals(listOf("p1"), queue().map { it.getString("pushId") })
    }

    @Test
    fun closingScreenAfterFirstFrameRemovesTheObjectlessEntriesItShowed() {
        // p1 and p3 carry no mObjectId.
        host.push("NewBid", "p1")
        host.push("NewBid", "p2", "mObjectId" to "42")
        host.push("NewBid", "p3")
        assertEquals(1, screens())

        host.call("mrm_alarm", "finishAlarm", true)

        assertEquals(0, screens())
        assertFalse(AlarmSiren.isActive())
        // Only p1 of the two objectless entries is gone; p3 stays, as does p2, which has an
        // object.
        assertEquals(listOf("p2", "p3"), queue().map { it.getString("pushId") })
    }

    @Test
    fun withPopupOffNoScreenOpensAndSirenPlaysOnce() {
        host.call("pw.ellerix.mrm/notify_prefs", "setFlags", mapOf("popup" to false))
        host.push("NewBid", "p1", "mObjectId" to "42", title = "Заявка")

        assertEquals(0, screens())
        val posted = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // With popup off the notification is posted without a full-screen intent.
        assertNull(posted.fullScreenIntent)
        assertTrue(AlarmSiren.isActive())
        // Host registers the alarm sound as 1000 ms long, so 3 s of looper time outlast a single
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(AlarmSiren.isActive())
    }
}
