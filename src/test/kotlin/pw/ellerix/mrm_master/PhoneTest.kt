/*
 * Covers the phone channel's call method around the runtime permission prompt. When permission is
 * granted the app starts ACTION_CALL. When it is denied the app falls back to the dialer. Only one
 * call can wait on the prompt at a time.
 */
package pw.ellerix.mrm_master

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val host = Host()

    private fun call(number: String?) = host.send("pw.ellerix.mrm/phone", "call", mapOf("number" to number))

    @Test
    fun callsOnceThePermissionIsGranted() {
        val answer = call("+79001234567")
        // No answer yet: the call waits for the permission result.
        assertEquals(null, answer[0])
        host.permission(true)
        assertEquals("called", answer[0]?.value)
        assertEquals(Intent.ACTION_CALL, host.external.last().action)
        // Once permission is granted, a later call answers called straight away.
        assertEquals("called", call("+79001234567")[0]?.value)
    }

    @Test
    fun deniedOpensTheDialerAndOnlyOneCallAsks() {
        assertEquals("no_number", call(null)[0]?.code)
        val first = call("+79001234567")
        // A second call made while the prompt is open is answered pending and is never dialled.
        assertEquals("pending", call("+79007654321")[0]?.value)
        host.permission(false)
        assertEquals("dialer", first[0]?.value)
        assertEquals("tel:+79001234567", host.external.last { it.action == Intent.ACTION_DIAL }.dataString)
        // Only the first number reaches the dialer, exactly once.
        assertEquals(1, host.external.count { it.action == Intent.ACTION_DIAL })
    }
}
