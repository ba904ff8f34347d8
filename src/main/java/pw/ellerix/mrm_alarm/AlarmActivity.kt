package pw.ellerix.mrm_alarm

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.loader.FlutterLoader

/**
 * Экран тревоги. Flutter-активити со своей точкой входа (alarmMain) и своим
 * движком, который создаётся здесь же и уничтожается вместе с экраном.
 */
class AlarmActivity : FlutterActivity() {

    // Показан ли уже первый кадр Flutter.
    @Volatile
    private var uiShown = false

    /**
     * Сторож первого кадра: если за UI_WATCHDOG_MS кадр Flutter не пришёл, а
     * устройство разблокировано — сирена глушится, экран закрывается. Пока
     * устройство заблокировано, сторож лишь перезапускается.
     */
    private val uiWatchdog = Handler(Looper.getMainLooper())

    // Записи objectless, снятые на момент первого кадра.
    private var shownObjectless: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        AlarmCore.diag(this, "activity: onCreate")
        AlarmCore.noteActivityCreated()
        super.onCreate(savedInstanceState)
        AlarmCore.diag(this, "activity: onCreate прошёл (движок сконфигурирован)")
        NotifJournal.add(this, "алерт", "экран создаётся")
        // The companion's hasLiveInstance, liveInstance and finishCurrent all read this field to
        // reach the open screen.
        current = this
        // Сирену поднимаем только при первом создании, не при пересоздании.
        if (savedInstanceState == null) {
            AlarmCore.resumeSirenOnScreen(this)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    override fun onStart() {
        AlarmCore.diag(this, "activity: onStart (делегат запускает alarmMain)")
        super.onStart()
        AlarmCore.diag(this, "activity: onStart прошёл")
    }

    // Сторож первого кадра взводится при каждом возобновлении, пока кадр не пришёл.
    override fun onResume() {
        super.onResume()
        if (uiShown) return
        // Drops a check left over from an earlier resume, so only one watchdog is ever pending.
        uiWatchdog.removeCallbacksAndMessages(null)
        // lateinit lets the Runnable post itself again while the keyguard stays locked.
        lateinit var check: Runnable
        check = Runnable {
            // The first frame may have arrived, or the screen may already be closing, between
            // posting and running the check.
            if (uiShown || isFinishing) return@Runnable
            if (AlarmCore.isKeyguardLocked(this)) {
                uiWatchdog.postDelayed(check, UI_WATCHDOG_MS)
                return@Runnable
            }
            // Кадра нет, а устройство разблокировано — кадр не пришёл за отведённое
            // время.
            AlarmCore.diag(this, "activity: ВАТЧДОГ — кадр не пришёл за ${UI_WATCHDOG_MS / 1000} с")
            NotifJournal.add(this, "алерт", "экран не отрисовался за ${UI_WATCHDOG_MS / 1000} с — сирена заглушена, экран закрыт")
            // Сначала глушим сирену, затем закрываем экран.
            AlarmSiren.stop()
            finishCurrent(removeTask = false)
        }
        uiWatchdog.postDelayed(check, UI_WATCHDOG_MS)
    }

    override fun onFlutterUiDisplayed() {
        uiShown = true
        uiWatchdog.removeCallbacksAndMessages(null)
        AlarmCore.diag(this, "activity: ПЕРВЫЙ КАДР Flutter отрисован")
        NotifJournal.add(this, "алерт", "экран отрисован")
        // The snapshot is taken at the first frame so that onDestroy removes exactly the entries
        // this screen displayed, not ones added later.
        shownObjectless = AlarmCore.objectlessSnapshot(this)
        AlarmCore.onUiShown(this)
        super.onFlutterUiDisplayed()
    }

    // Пока играет сирена, клавиши громкости глушат её и не доходят до системы.
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean {
        if ((
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
            ) &&
            AlarmSiren.isActive()
        ) {
            NotifJournal.add(this, "сирена", "заглушена клавишей громкости (экран алерта)")
            AlarmCore.noteSirenSilencedByUser()
            AlarmSiren.stop()
            // Returning true consumes the key, so the stream volume does not change as well.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        AlarmCore.diag(this, "activity: onDestroy")
        // Cancelled before teardown so a pending check never runs against a destroyed screen.
        uiWatchdog.removeCallbacksAndMessages(null)
        super.onDestroy()
        // Identity check: a newer instance may already have replaced current, and it must stay
        // reachable.
        if (current === this) current = null
        // Not on recreation: the new screen does not start the siren again (savedInstanceState is
        // set), so the playing one keeps on.
        if (!isChangingConfigurations) AlarmSiren.stop()
        // Показанные экраном записи снимаем только при настоящем закрытии,
        // не при смене конфигурации.
        if (uiShown && !isChangingConfigurations) {
            AlarmCore.removeShownObjectless(this, shownObjectless)
        }
        AlarmCore.cancelDupNotifications(this)
    }

    override fun getDartEntrypointFunctionName(): String = "alarmMain"

    // Свой, ещё не запущенный движок; точку входа запустит делегат (alarmMain).
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        val appContext = applicationContext
        val loader: FlutterLoader = FlutterInjector.instance().flutterLoader()
        // An engine can only be built once the loader has initialised;
        // ensureInitializationComplete blocks until it has.
        if (!loader.initialized()) {
            loader.startInitialization(appContext)
            loader.ensureInitializationComplete(appContext, null)
        }
        AlarmCore.diag(appContext, "activity: создаю незапущенный движок")
        // No extra Dart VM arguments, plugins registered automatically; no Dart code runs until
        // the delegate executes the entrypoint.
        return FlutterEngine(appContext, null, true)
    }

    /**
     * The engine is made per screen in provideFlutterEngine, so it is torn down with the screen.
     */
    override fun shouldDestroyEngineWithHost(): Boolean = true

    companion object {
        /**
         * 15000 ms, shown as 15 s in the watchdog messages.
         */
        private const val UI_WATCHDOG_MS = 15000L

        @Volatile
        private var current: AlarmActivity? = null

        /** Есть ли сейчас живой экран тревоги. */
        fun hasLiveInstance(): Boolean = current != null

        internal fun liveInstance(): AlarmActivity? = current

        // finishAndRemoveTask убирает экран и из «Недавних»;
        // removeTask=false (сторож) — просто закрывает его.
        fun finishCurrent(removeTask: Boolean = true) {
            val activity = current ?: return
            AlarmCore.diag(activity, "activity: закрываю (removeTask=$removeTask)")
            if (removeTask) activity.finishAndRemoveTask() else activity.finish()
        }
    }
}
