/*
 * Places VoIP calls through the sip channel against a real sipp process on loopback. It checks the
 * state events on sip_events, the result of start and the audio path. The fake microphone feeds a
 * constant non-zero signal, and a listener on AudioTrack counts non-zero bytes written, so echoed
 * audio shows up as heard. In the two call tests, sipp() starts the process before it creates the
 * Host. tearDown kills sipp and waits for it before closing the host.
 */
package pw.ellerix.mrm_master

import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** VoIP calls through MainActivity's sip channels, with Debian's sipp as the callee on loopback. */
@RunWith(RobolectricTestRunner::class)
class SipBridgeTest {
    private val sip = "pw.ellerix.mrm/sip"
    /**
     * The running sipp process. tearDown destroys it so that a failed test does not leave it
     * holding its port.
     */
    private var sipp: Process? = null
    private lateinit var host: Host
    /**
     * Counts non-zero bytes the app writes to the speaker. It is atomic because the listener may
     * run off the test thread.
     */
    private val heard = AtomicInteger()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> heard.addAndGet(data.count { it != 0.toByte() }) }

    @After
    fun tearDown() {
        // Waiting after destroyForcibly makes sure the process has exited before the next test
        // probes for ports.
        sipp?.destroyForcibly()?.waitFor()
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
        // The engine goes, and with it the bridge's SIP stack.
        if (::host.isInitialized) host.close()
    }

    /** sipp answers on a free port p (RTP on p+2 and p+4) once, in the foreground; returns the server argument. */
    private fun sipp(vararg scenario: String): String {
        val loopback = InetAddress.getByName("127.0.0.1")
        // Probes a UDP port by binding and closing it; a failed bind means the port is taken.
        val free = { p: Int -> runCatching { DatagramSocket(p, loopback).close() }.isSuccess }
        // Asks the OS for ephemeral ports until one below 65000 also has p+2 and p+4 free, for
        // example 41000 with 41002 and 41004 open. The limit keeps p+4 inside the port range.
        val port = generateSequence { DatagramSocket(0, loopback).use { it.localPort } }
            .first { it < 65000 && free(it + 2) && free(it + 4) }
        // -m 1 ends sipp after one call, -mp sets its media port to p+2, and -nostdin stops it
        // reading input. Output is discarded, so an unread pipe cannot stall the process.
        sipp = ProcessBuilder("sipp", *scenario, "-i", "127.0.0.1", "-p", "$port", "-mp", "${port + 2}", "-m", "1", "-nostdin", "-timeout", "120s")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        host = Host()
        return "127.0.0.1:$port"
    }

    private fun args(server: String) = mapOf("server" to server, "user" to "master", "password" to "secret", "number" to "100")

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Passes simulated time in 50 ms steps until done holds or 15 s of wall-clock time pass. A
        // call that never progresses then fails on the assertions instead of hanging.
        while (!done() && System.currentTimeMillis() < end) host.pass(50)
    }

    @Test
    fun callRingsConnectsEchoesVoiceAndEndsOnStop() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Every sample is 1000, so non-zero bytes on the speaker are counted as heard.
                audioData.fill(1000, offset, offset + size)
                return size
            }
        })
        ShadowAudioTrack.addAudioDataListener(speaker)
        val server = sipp("-sn", "uas", "-rtp_echo")
        val events = host.listen("pw.ellerix.mrm/sip_events")
        val start = host.send(sip, "start", args(server))
        // start is held until the microphone permission is answered.
        assertTrue(host.permission(true))
        until { events.size >= 3 && heard.get() > 0 }
        // start itself answers ok with null; call progress arrives only as events.
        assertEquals("ok null", start[0].toString())
        // The expected order is calling, then ringing with SIP 180, then connected with 200.
        assertEquals(listOf(mapOf("state" to "calling"), mapOf("state" to "ringing", "code" to 180), mapOf("state" to "connected", "code" to 200)), events)
        assertTrue("the voice comes back through sipp", heard.get() > 0)

        assertEquals("ok null", host.call(sip, "stop").toString())
        assertEquals(mapOf("state" to "ended"), events.last())
        // sipp's call ends well (exit 0) only on a BYE; it then waits 4 s for repeats.
        assertTrue("sipp got the BYE", sipp!!.waitFor(20, TimeUnit.SECONDS) && sipp!!.exitValue() == 0)
    }

    @Test
    fun refusedCallFailsWithTheCode() {
        // busy486.xml is a scenario from the test resources, run with -sf instead of the built-in
        // uas scenario.
        val server = sipp("-sf", File(javaClass.getResource("/sipp/busy486.xml")!!.toURI()).path)
        val events = host.listen("pw.ellerix.mrm/sip_events")
        val start = host.send(sip, "start", args(server))
        host.permission(true)
        until { events.size >= 2 }
        assertEquals("ok null", start[0].toString())
        // A refused call still answers start with ok. The refusal arrives as a failed event
        // carrying SIP code 486.
        assertEquals(listOf(mapOf("state" to "calling"), mapOf("state" to "failed", "code" to 486)), events)
    }

    @Test
    fun startWithoutMicrophoneIsRefused() {
        host = Host()
        // The request stops at the permission prompt, so this server address is never contacted.
        val start = host.send(sip, "start", args("127.0.0.1:9"))
        assertEquals(null, start[0])
        assertTrue(host.permission(false))
        assertEquals("microphone_denied", start[0]?.code)
    }
}
