package pw.ellerix.mrm_master

import android.app.Activity
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.util.Log
import gov.nist.core.LogLevels
import gov.nist.core.StackLogger
import gov.nist.javax.sip.SipStackImpl
import gov.nist.javax.sip.address.AddressFactoryImpl
import gov.nist.javax.sip.clientauthutils.AccountManager
import gov.nist.javax.sip.clientauthutils.UserCredentials
import gov.nist.javax.sip.header.HeaderFactoryImpl
import gov.nist.javax.sip.message.MessageFactoryImpl
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sip.ClientTransaction
import javax.sip.Dialog
import javax.sip.DialogTerminatedEvent
import javax.sip.IOExceptionEvent
import javax.sip.RequestEvent
import javax.sip.ResponseEvent
import javax.sip.SipListener
import javax.sip.SipProvider
import javax.sip.TimeoutEvent
import javax.sip.TransactionTerminatedEvent
import javax.sip.header.CSeqHeader
import javax.sip.header.CallIdHeader
import javax.sip.message.Message
import javax.sip.message.Request
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * VoIP-звонок по SIP (JAIN-SIP, UDP), голос — RTP с G.711 µ-law. SIP живёт в одном фоновом
 * потоке (сеть с главного нельзя), события и результаты уходят на главный.
 */
class SipBridge(activity: Activity) : EventChannel.StreamHandler {
    private val main = Handler(activity.mainLooper)
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "sip").apply { isDaemon = true } }
    private var sink: EventChannel.EventSink? = null

    // Дальше — только поток worker. gov.nist создаём сами, не через SipFactory: под Robolectric
    // javax.* грузит другой загрузчик, и SipLog и getAuthenticationHelper иначе не сходятся.
    private val headers by lazy { HeaderFactoryImpl() }
    private val addresses by lazy { AddressFactoryImpl() }
    private val messages by lazy { MessageFactoryImpl() }
    private var stack: SipStackImpl? = null
    private var provider: SipProvider? = null
    private var call: Call? = null

    private class Call(val host: String, val user: String, val password: String, val id: String, val rtp: DatagramSocket) {
        lateinit var tx: ClientTransaction
        var authTried = false // пароль отправляем один раз
        var dialog: Dialog? = null // после 200 OK
        var audio: Audio? = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) { sink = events }

    override fun onCancel(arguments: Any?) { sink = null }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                val server = call.argument<String>("server").orEmpty().trim()
                val user = call.argument<String>("user")
                val password = call.argument<String>("password")
                val number = call.argument<String>("number")
                val host = server.substringBefore(':')
                val port = if (':' in server) server.substringAfter(':').toIntOrNull() else 5060
                if (host.isEmpty() || port !in 1..65535 || user.isNullOrBlank() || password == null || number.isNullOrBlank()) {
                    return result.error("sip_args", "Нужны server (host[:port]), user, password и number", null)
                }
                onWorker(result) { start(host, port!!, user, password, number, result) }
            }
            "stop" -> onWorker(result) { stop(); main.post { result.success(null) } }
            else -> result.notImplemented()
        }
    }

    fun dispose() {
        sink = null
        onWorker(null) { stop(); stack?.stop(); stack = null; provider = null }
        worker.shutdown()
        worker.awaitTermination(3, TimeUnit.SECONDS) // BYE/CANCEL уходит, звук освобождается до конца движка
    }

    private fun onWorker(result: MethodChannel.Result?, block: () -> Unit) {
        try { worker.execute(block) } catch (e: Exception) { result?.error("sip_unavailable", "SIP-модуль остановлен", null) }
    }

    private fun emit(state: String, code: Int? = null) {
        val event = if (code == null) mapOf("state" to state) else mapOf("state" to state, "code" to code)
        main.post { sink?.success(event) }
    }

    private fun start(host: String, port: Int, user: String, password: String, number: String, result: MethodChannel.Result) {
        if (call != null) {
            main.post { result.error("sip_busy", "Звонок уже идёт", null) }
            return
        }
        var rtp: DatagramSocket? = null
        try {
            // Свой адрес — тот, откуда виден сервер: он идёт в Via, Contact и SDP
            val local = DatagramSocket().use { it.connect(InetAddress.getByName(host), port); it.localAddress.hostAddress!! }
            val provider = provider(local)
            val sipPort = provider.getListeningPoint("udp").port
            rtp = DatagramSocket(0, InetAddress.getByName(local))
            val callId = provider.newCallId
            val session = Random.nextInt(1, Int.MAX_VALUE)
            val sdp = "v=0\r\no=$user $session $session IN IP4 $local\r\ns=mrm\r\nc=IN IP4 $local\r\nt=0 0\r\n" +
                "m=audio ${rtp.localPort} RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=ptime:20\r\na=sendrecv\r\n"
            val invite = messages.createRequest(
                addresses.createSipURI(number, host).also { it.port = port },
                Request.INVITE,
                callId,
                headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(addresses.createAddress(addresses.createSipURI(user, host)), Random.nextInt().toUInt().toString(16)),
                headers.createToHeader(addresses.createAddress(addresses.createSipURI(number, host)), null),
                listOf(headers.createViaHeader(local, sipPort, "udp", null)),
                headers.createMaxForwardsHeader(70),
                headers.createContentTypeHeader("application", "sdp"),
                sdp,
            )
            invite.addHeader(headers.createContactHeader(addresses.createAddress(addresses.createSipURI(user, local).also { it.port = sipPort })))
            val c = Call(host, user, password, callId.callId, rtp)
            c.tx = provider.getNewClientTransaction(invite)
            call = c
            c.tx.sendRequest()
            emit("calling")
            main.post { result.success(null) }
        } catch (e: Exception) {
            Log.w(TAG, "start", e)
            rtp?.close()
            call = null
            main.post { result.error("sip_error", "Не удалось начать звонок: ${e.message}", null) }
        }
    }

    /** Стек живёт между звонками; заново — только если сервер виден с другого адреса. */
    private fun provider(local: String): SipProvider {
        provider?.takeIf { it.getListeningPoint("udp").ipAddress == local }?.let { return it }
        stack?.stop()
        val port = DatagramSocket(0, InetAddress.getByName(local)).use { it.localPort }
        val stack = SipStackImpl(Properties().apply {
            setProperty("javax.sip.STACK_NAME", "mrm-sip-${System.identityHashCode(this@SipBridge)}-$port")
            setProperty("gov.nist.javax.sip.STACK_LOGGER", SipLog::class.java.name) // иначе нужен log4j
            setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1") // иначе 180 может отстать от 200 OK и пропасть
        })
        this.stack = stack
        return stack.createSipProvider(stack.createListeningPoint(local, port, "udp")).also {
            it.addSipListener(listener)
            provider = it
        }
    }

    /** До ответа — CANCEL, после — BYE; звонок закончен сразу. */
    private fun stop() {
        val c = call ?: return
        try {
            val dialog = c.dialog
            if (dialog == null) provider!!.getNewClientTransaction(c.tx.createCancel()).sendRequest()
            else dialog.sendRequest(provider!!.getNewClientTransaction(dialog.createRequest(Request.BYE)))
        } catch (e: Exception) {
            Log.w(TAG, "stop", e)
        }
        end(c, "ended")
    }

    private fun end(c: Call, state: String, code: Int? = null) {
        emit(state, code)
        c.audio?.stop()
        c.rtp.close()
        if (call === c) call = null
    }

    private fun callOf(message: Message) = call?.takeIf { it.id == (message.getHeader(CallIdHeader.NAME) as CallIdHeader).callId }

    private val listener = object : SipListener {
        override fun processRequest(event: RequestEvent) = onWorker(null) { request(event) }
        override fun processResponse(event: ResponseEvent) = onWorker(null) { response(event) }
        override fun processTimeout(event: TimeoutEvent) = onWorker(null) {
            // Нет ответа на INVITE
            call?.takeIf { it.tx === event.clientTransaction && it.dialog == null }?.let { end(it, "failed") }
        }
        override fun processIOException(event: IOExceptionEvent) {}
        override fun processTransactionTerminated(event: TransactionTerminatedEvent) {}
        override fun processDialogTerminated(event: DialogTerminatedEvent) {}
    }

    private fun request(event: RequestEvent) {
        val request = event.request
        if (request.method == Request.ACK) return
        try {
            // Входящие звонки не принимаем: ждём только BYE
            val tx = event.serverTransaction ?: provider!!.getNewServerTransaction(request)
            tx.sendResponse(messages.createResponse(if (request.method == Request.BYE) 200 else 501, request))
        } catch (e: Exception) {
            Log.w(TAG, "request", e)
        }
        if (request.method == Request.BYE) callOf(request)?.let { end(it, "ended") }
    }

    private fun response(event: ResponseEvent) {
        val response = event.response
        val cseq = response.getHeader(CSeqHeader.NAME) as CSeqHeader
        if (cseq.method != Request.INVITE) return
        val code = response.statusCode
        val c = callOf(response)
        if (c == null) {
            // 200 OK разминулся с CANCEL: подтвердить и сразу положить трубку
            if (code in 200..299) event.dialog?.let { d ->
                runCatching {
                    d.sendAck(d.createAck(cseq.seqNumber))
                    d.sendRequest(provider!!.getNewClientTransaction(d.createRequest(Request.BYE)))
                }
            }
            return
        }
        try {
            when {
                code == 180 || code == 183 -> emit("ringing", code)
                code < 200 -> {}
                code < 300 -> if (c.dialog == null) { // повторы 200 OK подтверждает сам стек
                    val dialog = event.dialog ?: event.clientTransaction.dialog
                    dialog.sendAck(dialog.createAck(cseq.seqNumber))
                    c.dialog = dialog
                    // Куда слать голос — из SDP-ответа (c= и m=audio)
                    val sdp = response.rawContent?.let { String(it) }.orEmpty().lines().map { it.trim() }
                    val ip = sdp.lastOrNull { it.startsWith("c=") }?.substringAfterLast(' ') ?: c.host
                    sdp.firstOrNull { it.startsWith("m=audio ") }?.split(' ')?.getOrNull(1)?.toIntOrNull()
                        ?.let { c.audio = Audio(c.rtp, InetSocketAddress(ip, it)) }
                    emit("connected", code)
                }
                (code == 401 || code == 407) && !c.authTried -> {
                    c.authTried = true
                    val account = AccountManager { _, _ ->
                        object : UserCredentials {
                            override fun getUserName() = c.user
                            override fun getPassword() = c.password
                            override fun getSipDomain() = c.host
                        }
                    }
                    c.tx = stack!!.getAuthenticationHelper(account, headers).handleChallenge(response, event.clientTransaction, provider, 5)
                    c.tx.sendRequest()
                }
                else -> end(c, "failed", code)
            }
        } catch (e: Exception) {
            Log.w(TAG, "response $code", e)
            if (c.dialog == null) end(c, "failed", code)
        }
    }

    /** Голос: поток шлёт кадры по 20 мс с микрофона, другой играет пришедшие. */
    private class Audio(private val socket: DatagramSocket, private val remote: InetSocketAddress) {
        @Volatile private var running = true
        private val threads = listOf(thread(isDaemon = true, name = "rtp-send") { send() }, thread(isDaemon = true, name = "rtp-receive") { receive() })

        fun stop() {
            running = false
            socket.close() // будит receive()
            threads.forEach { it.join(1000) }
        }

        private fun send() {
            val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 20)
            val recorder = runCatching {
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
            val pcm = ShortArray(FRAME)
            val packet = ByteArray(12 + FRAME)
            val header = ByteBuffer.wrap(packet).put(0, 0x80.toByte()).putInt(8, Random.nextInt()) // V=2, PT=0, SSRC
            var seq = Random.nextInt()
            var timestamp = Random.nextInt()
            try {
                recorder?.startRecording()
                var due = System.nanoTime()
                while (running) {
                    val read = recorder?.read(pcm, 0, FRAME) ?: 0
                    if (read < FRAME) pcm.fill(0, maxOf(read, 0)) // без микрофона — тишина
                    header.putShort(2, (seq++).toShort()).putInt(4, timestamp)
                    timestamp += FRAME
                    for (i in 0 until FRAME) packet[12 + i] = ulaw(pcm[i].toInt())
                    socket.send(DatagramPacket(packet, packet.size, remote))
                    // read() обычно сам ждёт кадр; если вернулся сразу (нет микрофона, тестовый
                    // источник), держим темп — не дольше кадра за раз и без догонялок
                    due += FRAME_NS
                    val ahead = due - System.nanoTime()
                    if (ahead > 0) Thread.sleep(minOf(ahead, FRAME_NS) / 1_000_000) else if (ahead < -5 * FRAME_NS) due = System.nanoTime()
                }
            } catch (e: IOException) { // сокет закрыт — конец звонка
            } finally {
                recorder?.let { runCatching { it.stop() }; it.release() }
            }
        }

        private fun receive() {
            val track = runCatching {
                AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 20))
                    .build()
            }.getOrNull()
            val buffer = ByteArray(1500)
            val out = ByteArray(buffer.size * 2)
            try {
                track?.play()
                while (running) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val head = 12 + 4 * (buffer[0].toInt() and 0x0f) // заголовок и CSRC
                    if (packet.length <= head || buffer[1].toInt() and 0x7f != 0) continue // только PCMU
                    for (i in 0 until packet.length - head) {
                        val s = linear(buffer[head + i])
                        out[2 * i] = s.toByte()
                        out[2 * i + 1] = (s shr 8).toByte()
                    }
                    track?.write(out, 0, (packet.length - head) * 2) // byte[]: его Robolectric тоже умеет
                }
            } catch (e: IOException) { // сокет закрыт — конец звонка
            } finally {
                track?.let { runCatching { it.stop() }; it.release() }
            }
        }
    }

    /** Логгер JAIN-SIP (стек создаёт его по имени класса): только ошибки, в logcat. */
    internal class SipLog : StackLogger {
        override fun isLoggingEnabled() = false
        override fun isLoggingEnabled(logLevel: Int) = logLevel <= LogLevels.TRACE_ERROR
        override fun logError(message: String) { Log.w(TAG, message) }
        override fun logError(message: String, ex: Exception) { Log.w(TAG, message, ex) }
        override fun logFatalError(message: String) { Log.e(TAG, message) }
        override fun logException(ex: Throwable) { Log.w(TAG, ex) }
        override fun logWarning(message: String) {}
        override fun logInfo(message: String) {}
        override fun logDebug(message: String) {}
        override fun logDebug(message: String, ex: Exception) {}
        override fun logTrace(message: String) {}
        override fun logStackTrace() {}
        override fun logStackTrace(traceLevel: Int) {}
        override fun getLineCount() = 0
        override fun disableLogging() {}
        override fun enableLogging() {}
        override fun setBuildTimeStamp(buildTimeStamp: String) {}
        override fun setStackProperties(stackProperties: Properties) {}
        override fun getLoggerName() = TAG
    }

    private companion object {
        const val TAG = "SipBridge"
        const val RATE = 8000
        const val FRAME = 160 // 20 мс при 8 кГц
        const val FRAME_NS = 20_000_000L

        /** G.711 µ-law: 16 бит → 8. */
        fun ulaw(sample: Int): Byte {
            val s = minOf(if (sample < 0) -sample else sample, 32635) + 0x84
            var exponent = 7
            while (exponent > 0 && s and (0x4000 shr (7 - exponent)) == 0) exponent--
            return ((if (sample < 0) 0x80 else 0) or (exponent shl 4) or ((s shr (exponent + 3)) and 0x0f)).inv().toByte()
        }

        /** G.711 µ-law: 8 бит → 16. */
        fun linear(code: Byte): Int {
            val u = code.toInt().inv() and 0xff
            val t = (((u and 0x0f) shl 3) + 0x84) shl ((u and 0x70) shr 4)
            return if (u and 0x80 != 0) 0x84 - t else t - 0x84
        }
    }
}
