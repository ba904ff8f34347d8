/*
 * Exercises the rest of the mrm_alarm channel through Host.call. It covers the notification
 * journal (append, read, take, acknowledge, clear, share), the receipt claim gate with its tokens,
 * diagnostics, permission screens and grants, and the alarm screen's controls, including volume
 * keys. Intents aimed at other apps land in Host.external, since Host.open only creates activities
 * of the app's own package; the tests read those intents back from there.
 */
package pw.ellerix.mrm_alarm

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import pw.ellerix.mrm_master.Host
import pw.ellerix.mrm_master.MainActivity

@RunWith(RobolectricTestRunner::class)
class AlarmPluginTest {
    private val host = Host()

    @After
    fun close() = host.close()

    /**
     * Only Answer.value is returned. An error yields its details, while notImplemented or no
     * answer yields null, so assertions here can't tell those apart from a null result.
     */
    private fun alarm(method: String, args: Any? = null) = host.call("mrm_alarm", method, args).value

    private fun append(message: String, tag: String = "проверка") = alarm("appendNotificationJournal", mapOf("tag" to tag, "message" to message))

    /**
     * pending is read from the map that notificationJournalStatus returns.
     */
    private fun pending() = (alarm("notificationJournalStatus") as Map<*, *>)["pending"]

    private fun screens() = host.activities.count { it.get() is AlarmActivity && !it.get().isFinishing }

    @Test
    fun journalAppendReadTakeAcknowledgeClear() {
        append("первая")
        // endsWith checks only the line's tail, leaving whatever precedes it unchecked.
        assertTrue((alarm("readNotificationJournal") as String).endsWith("[УВЕДОМЛЕНИЯ] [unknown] первая\n"))
        assertEquals(1, pending())

        // Acknowledging with exactly the text just taken returns true and brings pending to 0.
        assertEquals(true, alarm("acknowledgeNativeNotificationJournal", alarm("takeNativeNotificationJournal")))
        assertEquals(0, pending())
        assertEquals(true, alarm("clearNotificationJournal"))
        // After clearing, reading gives an empty string.
        assertEquals("", alarm("readNotificationJournal"))
    }

    @Test
    fun acknowledgeRemovesOnlyTheTakenPrefixAndUploadLinesOnly() {
        append("первая")
        // taken holds only the first line; the two appends below come after it.
        val taken = alarm("takeNativeNotificationJournal") as String
        append("вторая")
        append("http_accepted 1", tag = "выгрузка")

        // A text that is not the taken prefix is refused, and pending stays at 2.
        assertEquals(false, alarm("acknowledgeNativeNotificationJournal", "устаревший текст"))
        assertEquals(2, pending())
        assertEquals(true, alarm("acknowledgeNativeNotificationJournal", taken))
        // lines() on text ending in a newline gives a trailing empty string, so size 2 means
        // exactly one line: "вторая" alone, without the upload-tagged line.
        assertTrue((alarm("takeNativeNotificationJournal") as String).let { it.endsWith(" вторая\n") && it.lines().size == 2 })
        // The upload queue outlives clearing the journal.
        alarm("clearNotificationJournal")
        // One line is still pending after the clear, the upload-tagged one.
        assertEquals(1, pending())
    }

    @Test
    fun shareJournalOpensChooserOnFileProviderUri() {
        assertEquals(true, alarm("shareNotificationJournal", "журнал для поддержки"))

        // The chooser has no component of the app, so Host records it as external.
        val chooser = host.external.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the file's
        // content URI in EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://pw.ellerix.mrm_master.fileprovider", "${uri.scheme}://${uri.authority}")
        // Reading the URI through the content resolver gives back the shared text unchanged.
        assertEquals("журнал для поддержки", host.app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
    }

    @Test
    fun receiptGateClaimsOnceAndCommitsWithItsToken() {
        // A first claim reports "claimed" and hands out a token.
        val claim = alarm("claimNotificationReceipt", mapOf("key" to "r-1")) as Map<*, *>
        assertEquals("claimed", claim["status"])
        // A second claim on a held key gets "busy" and no token.
        assertEquals(mapOf("status" to "busy"), alarm("claimNotificationReceipt", mapOf("key" to "r-1")))
        // A token that is not the one handed out is refused.
        assertEquals(false, alarm("finishNotificationReceipt", mapOf("key" to "r-1", "token" to "stale", "accepted" to true)))
        assertEquals(true, alarm("finishNotificationReceipt", mapOf("key" to "r-1", "token" to claim["token"], "accepted" to true)))
        // After an accepted finish, the key reports "committed" for good.
        assertEquals(mapOf("status" to "committed"), alarm("claimNotificationReceipt", mapOf("key" to "r-1")))
    }

    @Test
    fun rejectedReceiptReleasesClaimWithoutCommit() {
        val claim = alarm("claimNotificationReceipt", mapOf("key" to "r-2")) as Map<*, *>
        // Finishing with accepted false and the right token returns true; the next claim is
        // "claimed" again, not "committed".
        assertEquals(true, alarm("finishNotificationReceipt", mapOf("key" to "r-2", "token" to claim["token"], "accepted" to false)))
        assertEquals("claimed", (alarm("claimNotificationReceipt", mapOf("key" to "r-2")) as Map<*, *>)["status"])
    }

    @Test
    fun diagnosticsTakeDiagAndDeviceInfo() {
        val snapshot = alarm("notificationDiagnostics") as String
        // The snapshot itself is the failure message, so a mismatch prints it.
        assertTrue(snapshot, snapshot.startsWith("package=pw.ellerix.mrm_master ") && snapshot.contains(" android=35 "))
        assertTrue((alarm("takeDiag") as String).contains("plugin: attach"))
        // takeDiag hands back the buffer once; the next call gives an empty string.
        assertEquals("", alarm("takeDiag"))
        assertTrue((alarm("deviceInfo") as String).endsWith("(SDK 35)"))
    }

    @Test
    fun permissionsOpenSettingsAndReportGrants() {
        // On a fresh Robolectric app neither permission is granted.
        assertEquals(false, alarm("isOverlayGranted"))
        assertEquals(false, alarm("isBatteryIgnored"))
        alarm("requestOverlay")
        alarm("requestBatteryIgnore")
        assertEquals(
            listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS),
            host.external.map { it.action },
        )
        // Both settings intents target this package through a "package:" data URI.
        assertTrue(host.external.all { it.data.toString() == "package:pw.ellerix.mrm_master" })

        ShadowSettings.setCanDrawOverlays(true)
        // Granting through the shadows flips both checks below.
        shadowOf(host.app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, alarm("isOverlayGranted"))
        assertEquals(true, alarm("isBatteryIgnored"))
    }

    @Test
    fun alarmScreenStopSoundOpenMainAndFinish() {
        host.push("NewBid", "a-1", "mObjectId" to "501")
        assertTrue(host.front is AlarmActivity && AlarmSiren.isActive())
        // A rotation recreates the screen; the siren plays on.
        host.activities.last { it.get() is AlarmActivity }.recreate()
        assertTrue(host.front is AlarmActivity && AlarmSiren.isActive())

        // stopSound silences the siren but leaves the screen open; finishAlarm closes it further
        // on.
        alarm("stopSound")
        assertFalse(AlarmSiren.isActive())
        // The payload handed to openMain comes back once from notify_prefs' takeLaunchPayload
        // after MainActivity takes the front.
        alarm("openMain", "{\"id\":\"501\"}")
        assertTrue(host.front is MainActivity)
        assertEquals("{\"id\":\"501\"}", host.call("pw.ellerix.mrm/notify_prefs", "takeLaunchPayload").value)
        alarm("finishAlarm")
        assertEquals(0, screens())
    }

    @Test
    fun volumeKeySilencesSirenOnBothScreensThenPassesOn() {
        host.push("NewBid", "a-1", "mObjectId" to "501")
        // The first volume press is consumed, as it stops the siren.
        assertTrue(host.key(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(AlarmSiren.isActive())
        // With the siren silent the same key is not consumed and passes on.
        assertFalse(host.key(KeyEvent.KEYCODE_VOLUME_DOWN))
        alarm("finishAlarm")

        // With popup off no alarm screen opens, so the key goes to MainActivity, which handles it
        // the same way.
        host.call("pw.ellerix.mrm/notify_prefs", "setFlags", mapOf("popup" to false))
        host.push("NewBid", "a-2", "mObjectId" to "502")
        assertTrue(host.front is MainActivity && AlarmSiren.isActive())
        assertTrue(host.key(KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(AlarmSiren.isActive())
        assertFalse(host.key(KeyEvent.KEYCODE_VOLUME_UP))
    }
}
