/*
 * Sets up process-wide state at startup: the global context, the PoolContainer built from the
 * session file path, shift prefetch scheduling, push, and a notification channel.
 */
package ru.pelvovan.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import ru.pelvovan.app.push.RuStorePush
import ru.pelvovan.app.work.keepShiftPrefetchScheduled

open class App : Application() {
    lateinit var container: PoolContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first, since reading the lateinit global before this throws.
        androidContext = this
        container = PoolContainer(sessionFilePath())
        // Периодический прогрев смены (см. ShiftPrefetchWorker)
        keepShiftPrefetchScheduled(this)
        RuStorePush.init(this)
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.createNotificationChannel(
                NotificationChannel("pool", "Бассейн", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "Расписание, оплаты, справки" },
            )
        }
    }
}
