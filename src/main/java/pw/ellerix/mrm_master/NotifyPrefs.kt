package pw.ellerix.mrm_master

/**
 * Имя файла SharedPreferences `mrm_notify`, его ключи и значения вибрации
 * по умолчанию.
 */
object NotifyPrefs {
    const val FILE = "mrm_notify"
    const val KEY_ENABLED = "enabled"
    const val KEY_SOUND = "sound"
    const val KEY_VIBRATION = "vibration"
    const val KEY_SOUND_URI = "sound_uri"
    const val KEY_VIBRATION_MS = "vibration_ms"
    const val KEY_VIBRATION_REPEAT = "vibration_repeat"
    const val KEY_POPUP = "popup"
    const val KEY_IS_LEADER = "is_leader"
    const val KEY_MOTIVATION = "motivation"
    // Скоуп, которым подписываются снимки квитанций в NativePushStore.
    const val KEY_RECEIPT_SCOPE = "receipt_scope"

    /**
     * Vibration length in milliseconds, used when no stored value exists; the repeat count
     * defaults to 3.
     */
    const val DEFAULT_VIBRO_MS = 500
    const val DEFAULT_VIBRO_REPEAT = 3
}
