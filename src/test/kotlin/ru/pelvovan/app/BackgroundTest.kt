/*
 * Exercises the app's work outside the screen: FCM token registration, data messages turned into
 * notifications or WorkManager jobs, the coach's shift prefetch, the update download worker and
 * the offline queue of attendance marks. Tests sign in through the compose rule, then build
 * services and workers directly with Robolectric and the WorkManager test helpers. Results are
 * read from Robolectric's notification shadow, from WorkManager's work infos and from backend
 * tables. Backend reads go through state, which locks on the backend object, and suspending app
 * calls go through settled, so the main looper keeps running while they wait.
 */
package ru.pelvovan.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import ru.pelvovan.app.data.local.MarkOutcome
import ru.pelvovan.app.data.local.MarkQueue
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.push.PoolMessagingService
import ru.pelvovan.app.work.ShiftPrefetchWorker
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Push tokens and messages, shift prefetch, app update download, the offline mark queue. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Every notification posted so far, as Robolectric's NotificationManager shadow records it;
     * the tests that call single() on it need exactly one.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Reads the stand-in's state while its server thread may write it. */
    private fun <T> state(read: () -> T): T = synchronized(backend) { read() }

    /** Runs [block] off the main thread while the main looper goes on (the app's own coroutines there hold the shift cache's lock). */
    private fun <T> settled(block: suspend () -> T): T {
        // The block gets a new scope on the IO dispatcher, so it never runs on the main thread the
        // rule drives.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Each poll calls waitForIdle, which lets queued main-thread work run, so a block waiting
        // on that work can finish; after 30 seconds waitUntil fails the test.
        rule.waitUntil(30_000) { rule.waitForIdle(); job.isCompleted }
        // The job has completed by now, so await returns at once, either with the result or by
        // rethrowing what the block threw.
        return runBlocking { job.await() }
    }

    /**
     * Builds and creates a new messaging service on each call and hands it one message whose data
     * map holds the given pairs; the message id and sender are fixed.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PoolMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("pool@fcm").setMessageId("m-1").setData(mapOf(*data)).build())

    /** The notification's tap, delivered to the running activity as Android does for SINGLE_TOP. */
    private fun tapNotification() {
        // The PendingIntent's saved Intent is the one the app put into the notification; single()
        // needs exactly one notification to be posted.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        rule.runOnUiThread {
            // Delivered on the UI thread, where the activity handles intents.
            ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, tap))
        }
    }

    /** Puts [token] into FCM's own token store (package-private), as FCM does before it calls onNewToken. */
    private fun storeFcmToken(token: String) {
        // The token store is obtained from FirebaseMessaging's static accessor for this app
        // context.
        val store = ReflectionHelpers.callStaticMethod<Any>(FirebaseMessaging::class.java, "getStore", from(Context::class.java, app))
        // The token is saved together with the app's version code and the sender id from the
        // default FirebaseApp options.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        val sender = FirebaseApp.getInstance().options.gcmSenderId
        ReflectionHelpers.callInstanceMethod<Unit>(
            store, "saveToken",
            from(String::class.java, ""), from(String::class.java, sender), from(String::class.java, token), from(String::class.java, version),
        )
    }

    @Test
    fun newPushTokenIsRegisteredForTheRoleAndRemovedOnLogout() {
        storeFcmToken("fcm-1")
        rule.signIn("9000000005", "support1").see("Техподдержка")
        // FCM rotates the token: it stores the new one and tells the app.
        storeFcmToken("fcm-2")
        Robolectric.buildService(PoolMessagingService::class.java).create().get().onNewToken("fcm-2")
        // Registration runs in the background, so the test polls the devices table for up to 10
        // seconds.
        rule.waitUntil(10_000) { rule.waitForIdle(); state { backend.table("devices").any { it.str("token") == "fcm-2" } } }
        val device = state { backend.table("devices").first { it.str("token") == "fcm-2" } }
        // The support role registers its device under app admin, tied to the user u-support.
        assertEquals("admin", device.str("app"))
        assertEquals("u-support", device.str("user"))
        // Logging out takes the profile's button and then a confirmation.
        rule.tap("Профиль").tap("Выйти из приложения")
        rule.tap("Выйти").see("Войти")
        // Logout removes the device row, also in the background, so the table is polled again.
        rule.waitUntil(10_000) { rule.waitForIdle(); state { backend.table("devices").none { it.str("token") == "fcm-2" } } }
    }

    @Test
    fun pushShowsANotificationAndItsTapOpensTheFeed() {
        rule.signIn("9000000001", "client1").see("Квитанции")
        // A data-only message of type notification makes the service post a notification on the
        // pool channel.
        push("type" to "notification", "notificationId" to "7")
        val shown = notifications.single()
        assertEquals("pool", shown.channelId)
        assertEquals("Новое уведомление", shadowOf(shown).contentText)
        tapNotification()
        // The tap navigates away from home, and the wait ends once home's label is gone.
        rule.waitUntil(5_000) { !rule.shows("Главная") }
        assertTrue(rule.shows("Уведомления"))
    }

    @Test
    fun saunaRequestPushOpensTheSaunaDesk() {
        rule.signIn("9000000008", "sauna1").see(SAUNA_TITLE)
        push("type" to SAUNA_PUSH, "title" to "Заявка на сауну")
        tapNotification()
        // Only leaving home is checked for the sauna message.
        rule.waitUntil(5_000) { !rule.shows("Главная") }
    }

    @Test
    fun shiftPrefetchMessageWarmsTheShiftCacheSilently() {
        // The coach's home warms the shift cache itself: the push's worker runs once that has landed.
        rule.signIn("9000000002", "coach1").see("Мои группы").quiet()
        // A prefetch message must post nothing and only enqueue unique work named
        // shift-prefetch-now.
        push("type" to "shift_prefetch")
        assertTrue(notifications.isEmpty())
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosForUniqueWork("shift-prefetch-now").get().single().id
        // The queued work has constraints; the test driver marks them met so that WorkManager's
        // test executor runs it.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // SUCCEEDED means the worker returned success.
        rule.waitUntil(10_000) { rule.waitForIdle(); work.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
        val shift = settled { app.container.shifts.snapshot() }!!
        // The cached shift must hold both the session and a roster keyed by its id.
        assertTrue(shift.sessions.any { it.id == "ses-d-0" })
        assertTrue("ses-d-0" in shift.rosters)
    }

    @Test
    fun shiftPrefetchWorkerRefreshesTheCoachShiftEveryThreeHours() {
        rule.signIn("9000000002", "coach1").see("Мои группы")
        // Signing in as the coach schedules periodic unique work named shift-prefetch.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("shift-prefetch").get().single()
        // Three hours is 3 × 3,600,000 = 10,800,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(3), periodic.periodicityInfo!!.repeatIntervalMillis)
        // A worker built outside WorkManager, so doWork runs directly and its Result can be
        // compared.
        val worker = TestListenableWorkerBuilder<ShiftPrefetchWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), settled { worker.doWork() })
        assertTrue(settled { app.container.shifts.shift() }!!.sessions.any { it.id == "ses-s-1" })
    }

    @Test
    fun shiftPrefetchIsRetriedWhenTheShiftDoesNotLoad() {
        rule.signIn("9000000002", "coach1").see("Мои группы")
        // The sign-in no longer holds on the stand-in: the shift can't be read.
        state { backend.access.clear(); backend.refresh.clear() }
        val worker = TestListenableWorkerBuilder<ShiftPrefetchWorker>(app).build()
        // With both token tables empty the worker can't authenticate, and it returns retry rather
        // than failure, so WorkManager tries again later.
        assertEquals(ListenableWorker.Result.retry(), settled { worker.doWork() })
    }

    @Test
    fun updateIsDownloadedKeptAndAnnounced() {
        // An apk file whose modified time is 20 days back; the download must delete it.
        val old = File(app.cacheDir, "pool-update-old.apk").apply {
            writeText("old"); setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20))
        }
        // A release row with a newer version makes home offer the update button that the next line
        // taps.
        state { backend.table("releases") += obj("version" to "9.0.0", "size" to 9, "apk" to "APK-9.0.0") }
        rule.signIn("9000000001", "client1").tap("Обновить до 9.0.0")
        // Downloading and saving can take a while, so this wait is 20 seconds.
        rule.see("Версия 9.0.0 скачана — установите из уведомления", timeout = 20_000)
        // Exactly one pool-update-*.apk file must remain in the cache.
        val apk = app.cacheDir.listFiles()!!.single { it.name.startsWith("pool-update-") && it.name.endsWith(".apk") }
        // The file's body equals the release row's apk field, so the bytes came from the download.
        assertEquals("APK-9.0.0", apk.readText())
        assertFalse(old.exists())
        assertEquals("Обновление скачано", shadowOf(notifications.single()).contentTitle)
    }

    @Test
    fun updateWorkStartedByAnotherUserIsDropped() {
        state { backend.table("releases") += obj("version" to "9.0.0", "size" to 9, "apk" to "APK-9.0.0") }
        rule.signIn("9000000001", "client1").see("Обновить до 9.0.0")
        // The worker input carries the signed-in session's server, but the user is u-coach while
        // u-client is signed in.
        val server = settled { app.container.session.server() }
        val worker = TestListenableWorkerBuilder<AppUpdateWorker>(app)
            .setInputData(workDataOf("version" to "9.0.0", "server" to server, "user" to "u-coach")).build()
        assertEquals(ListenableWorker.Result.failure(), settled { worker.doWork() })
        // The worker must fail without ever requesting the apk.
        assertFalse(state { "GET app/apk" in backend.log })
    }

    @Test
    fun marksMadeOfflineAreKeptAndSentWhenTheBackendAnswers() {
        rule.signIn("9000000002", "coach1").see("Мои группы")
        // The app's container supplies the session and json, so the offline client shares the
        // coach's sign-in.
        val pool = app.container
        // The same stand-in address on a port nobody listens on: no connection.
        val closed = ServerSocket(0).use { it.localPort }
        // The regex swaps the port in the base URL for that closed port; for example, :1234/
        // becomes :<closed>/.
        val offline = ApiService(buildHttpClient(pool.session, pool.json) { BuildSettings.apiBaseUrl.replace(Regex(":\\d+/"), ":$closed/") })
        // This scope outlives settled, so the second queue can go on sending after the block
        // returns, and the wait below catches the result.
        val scope = CoroutineScope(Dispatchers.Default)
        settled {
            val queue = MarkQueue(offline, pool.session, pool.json, scope).apply { load() }
            // The request can't connect, so put reports Queued and the queue's offline flag turns
            // true.
            assertEquals(MarkOutcome.Queued, queue.put("ses-d-0", "a-masha", "Маша", "attended", null))
            assertTrue(queue.offline.value)
            // A new queue (the app started again) finds the mark kept and sends it.
            MarkQueue(pool.api, pool.session, pool.json, scope).load()
        }
        // The second queue, built on the working api, sends the stored mark in the background, so
        // the test polls the marks table.
        rule.waitUntil(10_000) {
            rule.waitForIdle(); state { backend.table("marks").any { it.str("session_id") == "ses-d-0" && it.str("athlete_id") == "a-masha" } }
        }
    }
}
