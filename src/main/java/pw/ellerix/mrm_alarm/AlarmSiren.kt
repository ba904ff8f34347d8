/*
 * Plays the alarm sound and vibration for the alarm screen from one shared MediaPlayer and one
 * Vibrator held in this object. start reads the stored settings and picks one sound path: a single
 * ding during a phone call, a single play of the chosen sound, or an endless loop at maximum alarm
 * volume. It then starts a vibration pack, either once or looping. stop releases both and resets
 * the vibration markers. Public entry points are @Synchronized, and the player callbacks lock the
 * same object, so listeners and callers do not change the player at the same time.
 */
package pw.ellerix.mrm_alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager

/**
 * Сирена и вибрация экрана тревоги: звук играет родной MediaPlayer,
 * вибро-пакет задаётся настройками vibration_ms / vibration_repeat.
 */
object AlarmSiren {
    private const val PREFS_FILE = "mrm_notify"
    private const val KEY_SOUND = "sound"
    private const val KEY_VIBRATION = "vibration"
    private const val KEY_IS_LEADER = "is_leader"
    private const val KEY_SOUND_URI = "sound_uri" // URI выбранного звука; пусто — встроенный mrm_alarm
    private const val KEY_VIBRATION_MS = "vibration_ms"
    private const val KEY_VIBRATION_REPEAT = "vibration_repeat"
    private const val DEFAULT_VIBRO_MS = 500
    private const val DEFAULT_VIBRO_REPEAT = 3
    private const val MAX_GAP_MS = 1000L

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var vibrationEndsAt = 0L // до какого момента идёт одиночный вибро-пакет
    private var vibrationLooping = false // истинно, пока вибрация зациклена

    /**
     * A read error counts as not leader, so such a phone gets the looping siren.
     */
    private fun isLeader(context: Context): Boolean = try {
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY_IS_LEADER, false)
    } catch (e: Throwable) {
        false
    }

    /**
     * Одиночный сигнал — при `once` или на телефоне бригадира; иначе сирена
     * по кругу до кнопки. Во время разговора — один «динь».
     */
    @Synchronized fun start(
        context: Context,
        once: Boolean = false,
    ) {
        // stop runs before returning, so anything already playing is also silenced when the silent
        // policy applies.
        if (TestNotificationPolicy.isSilent(context)) {
            stop()
            NotifJournal.add(context, "сирена", "тестовый APK: звук и вибрация отключены")
            return
        }
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val soundEnabled = prefs.getBoolean(KEY_SOUND, true)
        val vibroEnabled = prefs.getBoolean(KEY_VIBRATION, true)
        // Example: once=false on a leader phone gives singleSignal=true, so there is one play of
        // the sound and one vibration pack.
        val singleSignal = once || isLeader(context)

        if (soundEnabled) {
            // A call takes priority over both other branches: only the short ding plays, and the
            // alarm volume is left unchanged.
            if (isInCall(context)) {
                NotifJournal.add(context, "сирена", "разговор — одиночный «динь»")
                playOnce(context, rawUri(context, "ding"))
            } else if (singleSignal) {
                NotifJournal.add(
                    context,
                    "сирена",
                    if (once) {
                        "одиночный сигнал (окно выключено)"
                    } else {
                        "одиночный сигнал (бригадир — по настройкам)"
                    },
                )
                playChosenOnce(context)
            } else {
                NotifJournal.add(context, "сирена", "цикл до кнопки, громкость будильника на максимум")
                startLoop(context)
            }
        }
        // isInCall is queried again here, so vibration is single whenever either condition holds
        // at this moment.
        if (vibroEnabled) startVibration(context, singleSignal || isInCall(context))
    }

    // Выбранный звук один раз; если его не удалось запустить — встроенный mrm_alarm.
    private fun playChosenOnce(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_SOUND_URI, "") ?: ""
        // playOnce returns true once preparation has started, not when playback succeeds. A later
        // playback failure is handled by its error listener, which switches to mrm_alarm. An empty
        // stored value goes straight to the built-in sound.
        if (stored.isNotEmpty() && playOnce(context, Uri.parse(stored), fallbackToDefault = true)) return
        playOnce(context, rawUri(context, "mrm_alarm"))
    }

    /** Сирена и вибро гаснут оба и сразу. */
    @Synchronized fun stop() {
        // Each step has its own try, so a failure in one does not skip releasing the player or
        // cancelling the vibrator. After this, isActive reports false.
        try {
            player?.stop()
        } catch (e: Throwable) {
        }
        try {
            player?.release()
        } catch (e: Throwable) {
        }
        player = null
        try {
            vibrator?.cancel()
        } catch (e: Throwable) {
        }
        vibrator = null
        vibrationEndsAt = 0L // вместе с вибро сбрасываем и конец пакета — иначе следующий старт не завибрирует
        vibrationLooping = false
    }

    /** Играет ли сирена (плеер жив). */
    @Synchronized fun isActive(): Boolean = player != null

    // Звук включён в настройках и APK не тестовый.
    fun soundEnabled(context: Context): Boolean {
        if (TestNotificationPolicy.isSilent(context)) return false
        return storedSoundEnabled(context)
    }

    /** Настройка звука; при ошибке чтения — включено. */
    private fun storedSoundEnabled(context: Context): Boolean = try {
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY_SOUND, true)
    } catch (e: Throwable) {
        true
    }

    // Идёт ли телефонный разговор; при ошибке — нет.
    private fun isInCall(context: Context): Boolean = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Both ringing and off-hook count as a call.
        tm.callState != TelephonyManager.CALL_STATE_IDLE
    } catch (e: Throwable) {
        false
    }

    private fun alarmAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    private fun rawUri(
        context: Context,
        name: String,
    ): Uri = Uri.parse("android.resource://${context.packageName}/raw/$name")

    // --- звук ---------------------------------------------------------

    private fun startLoop(context: Context) {
        // A loop that is already sounding is kept. A player that is still preparing is not yet
        // playing, so it gets replaced through loopFrom.
        if (player?.isPlaying == true) return
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Flag 0 changes the volume without showing any volume UI. A failure is ignored, and
            // the siren then plays at the current volume.
            am.setStreamVolume(
                AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
        } catch (e: Throwable) {
        }
        // Выбранный звук по кругу; не удался — встроенный mrm_alarm.
        val stored = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getString(KEY_SOUND_URI, "") ?: ""
        if (stored.isNotEmpty() && loopFrom(context, Uri.parse(stored), fallback = true)) return
        loopFrom(context, rawUri(context, "mrm_alarm"), fallback = false)
    }

    // false — плеер не удалось подготовить; при fallback ошибка воспроизведения
    // переключает петлю на встроенный mrm_alarm.
    private fun loopFrom(context: Context, uri: Uri, fallback: Boolean): Boolean = try {
        // The previous player is released first. The field is set only after prepareAsync returns.
        // Any exception leaves player null and returns false, so the caller falls back to
        // mrm_alarm.
        player?.release()
        val mp = MediaPlayer()
        mp.setAudioAttributes(alarmAttributes())
        mp.setDataSource(context, uri)
        mp.isLooping = true
        // prepareAsync does not block the caller; playback starts from this callback once
        // preparation finishes.
        mp.setOnPreparedListener { it.start() }
        if (fallback) {
            mp.setOnErrorListener { failed, _, _ ->
                synchronized(AlarmSiren) {
                    // The identity check makes an error from a player that stop or a newer start
                    // already replaced a no-op, so a stale error cannot bring the siren back.
                    // Returning true marks the error as handled.
                    if (player == failed) {
                        try {
                            failed.release()
                        } catch (e: Throwable) {
                        }
                        player = null
                        // fallback=false on the retry, so a failing built-in sound does not retry
                        // again.
                        loopFrom(context, rawUri(context, "mrm_alarm"), fallback = false)
                    }
                }
                true
            }
        }
        mp.prepareAsync()
        player = mp
        true
    } catch (e: Throwable) {
        player = null
        false
    }

    // Один проигрыш; при fallbackToDefault ошибка воспроизведения переключает
    // на встроенный mrm_alarm.
    private fun playOnce(
        context: Context,
        uri: Uri,
        fallbackToDefault: Boolean = false,
    ): Boolean = try {
        player?.release()
        val mp = MediaPlayer()
        mp.setAudioAttributes(alarmAttributes())
        mp.setDataSource(context, uri)
        mp.setOnPreparedListener { it.start() }
        // When a single play ends, the player is released and the field is cleared only if it
        // still holds this player, so isActive turns false once the sound finishes.
        mp.setOnCompletionListener {
            it.release()
            synchronized(AlarmSiren) {
                if (player == it) player = null
            }
        }
        if (fallbackToDefault) {
            mp.setOnErrorListener { failed, _, _ ->
                synchronized(AlarmSiren) {
                    if (player == failed) {
                        try {
                            failed.release()
                        } catch (e: Throwable) {
                        }
                        player = null
                        // Called without fallbackToDefault, so a failing mrm_alarm stops here
                        // instead of retrying.
                        playOnce(context, rawUri(context, "mrm_alarm"))
                    }
                }
                true
            }
        }
        mp.prepareAsync()
        player = mp
        true
    } catch (e: Throwable) {
        player = null
        false
    }

    // --- вибро --------------------------------------------------------

    // Пакет: vibration_repeat импульсов по vibration_ms, паузы между ними
    // не длиннее MAX_GAP_MS.
    private fun vibrationPattern(context: Context): LongArray {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        // Example: vibration_ms=500 and vibration_repeat=3 give gap 500 and the pattern
        // [0,500,500,500,500,500], totalling 2500 ms. With vibration_ms=3000 the gap is capped at
        // 1000.
        val vibroMs = prefs.getInt(KEY_VIBRATION_MS, DEFAULT_VIBRO_MS).toLong().coerceIn(250L, 5000L)
        val repeats = prefs.getInt(KEY_VIBRATION_REPEAT, DEFAULT_VIBRO_REPEAT).coerceIn(1, 5)
        val gapMs = vibroMs.coerceAtMost(MAX_GAP_MS)
        return buildList {
            add(0L) // сразу, без паузы на старте
            // repeats раз, а паузу ставим МЕЖДУ импульсами — после последнего тишина.
            repeat(repeats) { i ->
                if (i > 0) add(gapMs)
                add(vibroMs)
            }
        }.toLongArray()
    }

    private fun startVibration(context: Context, once: Boolean) {
        try {
            val now = SystemClock.elapsedRealtime()
            // A looping or still-running pack is not restarted, so repeated start calls do not cut
            // pulses short. stop clears both markers.
            if (vibrationLooping || now < vibrationEndsAt) return
            val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator = vib
            val pattern = vibrationPattern(context)
            // In the waveform, -1 plays the pattern once, while 0 repeats it from the first
            // element.
            val repeatFrom = if (once) -1 else 0
            vibrationLooping = !once
            // Long.MAX_VALUE marks an endless loop. A single pack ends after the pattern sum, for
            // example now+2500 in the example above.
            vibrationEndsAt = if (once) now + pattern.sum() else Long.MAX_VALUE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(pattern, repeatFrom), alarmAttributes())
            } else {
                @Suppress("DEPRECATION") vib.vibrate(pattern, repeatFrom)
            }
        } catch (e: Throwable) {
            // If vibration could not start, only the looping flag set above is cleared.
            vibrationLooping = false
        }
    }
}
