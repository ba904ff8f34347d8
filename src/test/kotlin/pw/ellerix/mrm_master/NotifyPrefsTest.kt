/*
 * Exercises the notify_prefs channel together with the mrm_alarm journal and the metrics channel.
 * Flags set through setFlags must show up in journal lines. Alarm sounds are listed, previewed and
 * imported through a picker. Notification taps must reach Dart either live or through
 * takeLaunchPayload. Each test gets its own Host, closed after it, so saved flags and copied sound
 * files do not carry over. Picking a file is asynchronous: send opens the picker, host.pick
 * supplies the result, and the answer slot is polled while simulated time passes.
 */
package pw.ellerix.mrm_master

import android.Manifest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NotifyPrefsTest {
    private val host = Host()
    private val prefs = "pw.ellerix.mrm/notify_prefs"

    @After
    fun close() = host.close()

    /**
     * Appends an entry and finds its line by the message suffix. single fails the test if the
     * message matches zero lines or several, so each call needs a message not used before in the
     * test.
     */
    private fun journalLine(message: String): String {
        host.call("mrm_alarm", "appendNotificationJournal", mapOf("tag" to "проверка", "message" to message))
        return (host.call("mrm_alarm", "readNotificationJournal").value as String).lines().single { it.endsWith(message) }
    }

    /**
     * Polls up to 150 times, passing 20 ms each time, so the copy has about 3 s to finish. The !!
     * turns a missing answer into a test failure instead of a null.
     */
    private fun pick(file: File?): Host.Answer {
        val answer = host.send(prefs, "pickSoundFile")
        host.pick(file)
        repeat(150) { if (answer[0] == null) host.pass(20) }
        return answer[0]!!
    }

    /**
     * Gives the set of file URIs in alarm_sound, to check which copies were kept. listFiles gives
     * null when the directory does not exist, and the !! then throws, so call this only after a
     * pick has copied a file.
     */
    private fun sounds() = File(host.app.filesDir, "alarm_sound").listFiles()!!.map { Uri.fromFile(it).toString() }.toSet()

    @Test
    fun setFlagsGivesJournalRoleAndPhone() {
        host.call(prefs, "setFlags", mapOf("isLeader" to true, "receiptPhone" to "9001234567"))
        val line = journalLine("первая")
        assertTrue(line, line.contains(" role=leader ") && line.endsWith("| [УВЕДОМЛЕНИЯ] [9001234567] первая"))

        // Missing flags fall back to defaults; a phone that is not 10 digits is "unknown".
        host.call(prefs, "setFlags", mapOf("receiptPhone" to "+79001234567"))
        val next = journalLine("вторая")
        assertTrue(next, next.contains(" role=master ") && next.endsWith("| [УВЕДОМЛЕНИЯ] [unknown] вторая"))
    }

    @Test
    fun listAlarmSoundsKeepsEachUriOnce() {
        @Suppress("UNCHECKED_CAST")
        val sounds = host.call(prefs, "listAlarmSounds").value as List<Map<String, String>>
        // Alarm and notification queries both see the store's two sounds, on internal and external volumes.
        assertEquals(4, sounds.size)
        // The number of distinct URIs must equal the number of rows, so no URI is listed twice
        // even though the two queries see the same sounds. Two sounds on two volumes give 4 rows
        // and 4 URIs.
        assertEquals(4, sounds.map { it["uri"] }.toSet().size)
        // The four rows carry only two titles: each sound appears once per volume.
        assertEquals(setOf("Рассвет", "Динь"), sounds.map { it["title"] }.toSet())
    }

    @Test
    fun previewPlaysOneSoundAtATimeUntilStopped() {
        // The device's alarm volume is up; at 0 a ringtone stays silent.
        host.app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val players = mutableListOf<MediaPlayer>()
        // Records every MediaPlayer the shadow creates, so playing() can tell which players are
        // still running after each call.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        fun playing() = players.filter { it.isPlaying }.map { shadowOf(it).dataSource }
        fun raw(name: String) = "android.resource://${host.app.packageName}/raw/$name"

        // An empty uri falls back to the bundled raw mrm_alarm sound.
        host.call(prefs, "previewSound", mapOf("uri" to ""))
        assertEquals(listOf(DataSource.toDataSource(host.app, Uri.parse(raw("mrm_alarm")))), playing())
        // Starting a second preview must stop the first, so exactly one player is playing, and it
        // is the new one.
        host.call(prefs, "previewSound", mapOf("uri" to raw("ding")))
        assertEquals(listOf(DataSource.toDataSource(host.app, Uri.parse(raw("ding")))), playing())

        host.call(prefs, "stopPreview")
        assertEquals(emptyList<DataSource>(), playing())
    }

    @Test
    fun pickSoundFileCopiesSmallFileAndRefusesOver20Mb() {
        // Writes 1,000 bytes that repeat 0..255 (the toByte conversion wraps at 256), so the byte
        // comparison would catch a truncated or reordered copy.
        val small = File(host.app.cacheDir, "small.ogg").apply { writeBytes(ByteArray(1_000) { it.toByte() }) }
        val copied = pick(small).value as Map<*, *>
        assertTrue(File(Uri.parse(copied["uri"] as String).path!!).readBytes().contentEquals(small.readBytes()))

        val big = File(host.app.cacheDir, "big.ogg")
        // setLength creates a file of 20 MiB plus one byte (20,971,521 bytes) without writing
        // data. This is the smallest size that must be refused.
        RandomAccessFile(big, "rw").use { it.setLength(20L * 1024 * 1024 + 1) }
        assertEquals("TOO_BIG", pick(big).code)
        // The refused file leaves nothing behind: only the first copy sits in alarm_sound.
        assertEquals(setOf(copied["uri"]), sounds())
    }

    @Test
    fun pickSoundFileAnswersOncePerPickerAndKeepsOnlyNewAndSelectedFiles() {
        val open = host.send(prefs, "pickSoundFile")
        // While a picker is open, a second pickSoundFile answers at once with a null value instead
        // of opening another picker.
        assertEquals("ok null", host.call(prefs, "pickSoundFile").toString())
        host.pick(null)
        // Cancelling the picker with a null file answers the first request with a null value as
        // well.
        assertEquals("ok null", open[0].toString())

        val sound = File(host.app.cacheDir, "a.ogg").apply { writeBytes(ByteArray(10)) }
        val selected = (pick(sound).value as Map<*, *>)["uri"]
        // Recording the first copy as the chosen soundUri keeps it from being removed by later
        // picks.
        host.call(prefs, "setFlags", mapOf("soundUri" to selected))
        // This second copy is neither selected nor the newest, so it is gone after the third pick
        // and the final set holds just two URIs.
        pick(sound)
        val newest = (pick(sound).value as Map<*, *>)["uri"]
        assertEquals(setOf(selected, newest), sounds())
    }

    @Test
    fun tappedNotificationReachesListeningDartAsPushTap() {
        host.push("TopSumMotivation", "m-1", title = "Итоги дня")
        assertTrue(host.tap())
        // dartCalls is the failure message, so the recorded calls are shown if no pushTap carries
        // pushId m-1.
        assertTrue(host.dartCalls.toString(), host.dartCalls.any { it.startsWith("pushTap ") && it.contains("\"pushId\":\"m-1\"") })
        // A tap delivered live to Dart is not also kept for takeLaunchPayload.
        assertNull(host.call(prefs, "takeLaunchPayload").value)
    }

    @Test
    fun tapOnColdStartWaitsForTakeLaunchPayloadOnce() {
        // Finishing MainActivity and idling simulates a cold start, so the tap must be held
        // instead of sent as pushTap.
        host.main.finish()
        host.idle()
        host.push("TopSumMotivation", "m-1", title = "Итоги дня")
        assertTrue(host.tap())

        assertFalse(host.dartCalls.any { it.startsWith("pushTap") })
        val payload = host.call(prefs, "takeLaunchPayload").value as String
        assertTrue(payload, payload.contains("\"pushId\":\"m-1\""))
        // The payload is handed over only once; a second take returns null.
        assertNull(host.call(prefs, "takeLaunchPayload").value)
    }

    @Test
    fun metricsCollectHasEveryKey() {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val metrics = host.call("pw.ellerix.mrm/metrics", "collect").value as Map<*, *>
        // The map must hold exactly these eight keys, no more and no fewer.
        assertEquals(
            setOf("batteryCharge", "batteryStatus", "freeMemory", "cores", "operator", "wifiRssi", "gsmDbm", "permissions"),
            metrics.keys,
        )
        assertEquals(87, metrics["batteryCharge"])
        // Only RECORD_AUDIO was granted above, so audioRecording is true while the other
        // granted-type entries stay false.
        assertEquals(
            mapOf(
                "notifications" to true, "geolocation" to false, "audioRecording" to true,
                "overlay" to false, "batteryUnrestricted" to false, "installPackages" to false,
            ),
            metrics["permissions"],
        )
    }
}
