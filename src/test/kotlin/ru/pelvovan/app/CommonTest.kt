/*
 * Robolectric UI tests for the shared screens: notifications, pool info and notices, guides,
 * staff, group and team chats, lane bookings and a user's own support chat. Each test signs in as
 * a client, coach or admin through the shared Compose rule and drives MainActivity through its
 * semantics tree. It then checks two things: what the screen shows, and the rows left in the
 * backend tables or the requests in backend.log. The private helpers wait for a node, pick its
 * first or last match, and fail with the screen's texts when a text does not go away. Intents the
 * app starts are read back from the application's shadow, one per call to started().
 */
package ru.pelvovan.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlinx.serialization.json.jsonObject
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import ru.pelvovan.backend.with
import java.time.LocalDate
import java.time.ZoneId
import java.io.File
import java.util.Base64

/** The common screens: notifications, pool info and notices, guides, staff, group and team chats, lanes, own support. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommonTest {
    /**
     * Launches MainActivity for each test; every helper and assertion below acts through this one
     * rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * FileProvider keeps its roots in a static cache, and each Robolectric test has a new cache
     * folder: the cache is emptied so that files handed to a viewer resolve in this test's folder.
     */
    @Before
    fun freshFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Role shortcuts. The result is chained straight into tap and see calls, so sign-in and the
     * first step read as one line.
     */
    private fun coach() = rule.signIn("9000000002", "coach1")
    private fun admin() = rule.signIn("9000000003", "admin1")

    /** Types into the field whose label or placeholder is exactly [label]. */
    private fun typeExact(label: String, text: String) {
        // The label is checked first, so the field lookup below runs against a screen that already
        // shows it.
        rule.see(label)
        // Matching is exact: a short label such as «С» would otherwise also match every field
        // whose text merely contains that letter. performTextReplacement replaces any text already
        // in the field rather than appending to it.
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(text)
    }

    /** Taps the last clickable with [text]: the one in a dialog over the screen. */
    private fun tapLast(text: String) {
        rule.see(text)
        // onLast picks the node composed last. With a dialog open, the dialog's button comes after
        // the screen's button with the same text, e.g. the «Отправить» inside the reply dialog
        // rather than the one behind it.
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        // Lets the click's recomposition settle before the next step looks at the screen.
        rule.waitForIdle()
    }

    /** Taps an icon button by its description ("Отправить", "Приложить файл"). */
    private fun tapIcon(description: String) {
        // Icon buttons carry no text to wait on, so this polls for the described clickable for up
        // to 5 000 ms; waitUntil throws if it never appears.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription(description) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(description) and hasClickAction()).onFirst().performClick()
        rule.waitForIdle()
    }

    /** Waits, letting the main thread run, until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); condition() }

    /**
     * A timeout is re-thrown as an AssertionError that lists the texts still on screen, with the
     * caught error kept as its cause.
     */
    private fun gone(text: String) = try {
        waitFor { !rule.shows(text) }
    } catch (e: Throwable) {
        throw AssertionError("«$text» still on screen: ${rule.screenTexts()}", e)
    }

    /** Scrolls the screen's list to the node with [text], once it has loaded. */
    private fun scrollTo(text: String, substring: Boolean = false) {
        // Only the first scrollable node on screen is asked to scroll, so this suits screens with
        // one list. The check afterwards confirms the row became visible.
        rule.find(text, substring).onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring))
        rule.see(text, substring)
    }

    /** The next activity the app asked the system to start (a viewer, a dialer, a map). */
    private fun started(): Intent {
        // The application's shadow queues every activity start the app requested.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call to started() yields the
        // following start. The lambda keeps polling until one is queued.
        waitFor { intent = app.nextStartedActivity; intent != null }
        // waitFor only returns once an intent was taken, so it is set here; a timeout throws from
        // waitFor instead.
        return intent!!
    }

    /**
     * Reads the coach's notification rows straight from the backend table on each call, so
     * assertions see the current state.
     */
    private fun coachNotes() = backend.table("notifications").filter { it.str("user_id") == "u-coach" }

    @Test
    fun notificationsFeedReadRemoveClear() {
        coach().tap("Уведомления").see("Новая справка")
        // Открытие ленты помечает непрочитанное прочитанным.
        waitFor { coachNotes().all { it.str("read_at") != null } }
        // The feed loads again after marking read (twice on a first opening): a removal before those answers land would come back.
        rule.quiet()
        // The row may sit below the fold, so it is scrolled into view before tapLast presses the
        // last «×» on screen.
        scrollTo("Расписание на неделю")
        tapLast("×")
        // Confirms the removal in the dialog that «×» opens.
        rule.tap("Убрать")
        gone("Расписание на неделю")
        // The removal must reach the backend, not only the screen: notification 103 has to be gone
        // from the table.
        waitFor { coachNotes().none { it.str("id") == "103" } }
        scrollTo("Очистить")
        // «Все · 2» is the clear-all choice covering the two notes left after the removal.
        // Afterwards the table must hold none of the coach's notifications.
        rule.tap("Очистить").tap("Все · 2").see("Лента очищена").see("Пока тихо")
        assertTrue(coachNotes().isEmpty())
    }

    @Test
    fun notificationsFeedOpenFileAndAnswerReview() {
        coach().tap("Уведомления").see("Отзыв 2 из 5 — Анна Петрова")
        rule.tap("Открыть файл").see("Это документ, а не фотография", substring = true)
        // «Открыть» hands the file to an outside viewer. FileProvider resolves its URI in this
        // test's cache folder only because freshFileRoots emptied the root cache.
        rule.tap("Открыть")
        assertEquals("application/pdf", started().type)
        rule.tap("Закрыть")
        rule.tap("Ответить").see("Ответ на отзыв")
        rule.type("Ответ родителю", "Спасибо, разберёмся и перезвоним")
        // tapLast picks the dialog's «Отправить», not any button behind it.
        tapLast("Отправить")
        rule.see("Ответ отправлен — родитель получит уведомление").see("Ответ отправлен · изменить")
        // The reply is stored on review rv-1, and a notification titled «Ответ на ваш отзыв» is
        // added for u-client.
        val review = backend.find("reviews", "rv-1")
        assertEquals("Спасибо, разберёмся и перезвоним", review.str("reply"))
        assertTrue(backend.table("notifications").any { it.str("user_id") == "u-client" && it.str("title") == "Ответ на ваш отзыв" })
    }

    @Test
    fun poolInfoShowsAddressPhonesAndMap() {
        // «Позвонить» starts a dial intent whose data is a tel: URI of the pool's phone.
        rule.signIn("9000000001", "client1").press("Бассейн").see("Ирина Петровна").tap("Позвонить")
        assertEquals("tel:+79000000001", started().dataString)
        scrollTo("г. Примерск, ул. Лесная, 1", substring = true)
        rule.tap("Открыть на карте")
        // The map link is built from the town and street, with each space encoded as %20.
        assertEquals("https://yandex.ru/maps/?text=Примерск,%20ул.%20Лесная,%201", started().dataString)
        scrollTo("в месяц · первый ребёнок семьи", substring = true)
        scrollTo("Игорь Смирнов · вт 17:00 · чт 17:00")
        scrollTo("Ольга Иванова")
        // The pool page's data comes from the public site request, which backend.log records as
        // «GET public/site».
        assertTrue("GET public/site" in backend.log)
    }

    @Test
    fun siteNoticeBannerShowsItsPictureAndCloses() {
        // The media id is also the last segment of the notice's image URL, so the app's picture
        // request is answered from this row.
        val media = "0b7f3c1e-1d2a-4c55-9a1f-2c3d4e5f6a7b"
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        backend.table("pool_media") += obj("id" to media, "mime" to "image/png", "data" to png)
        // Inserted at index 0, ahead of any seeded notice in the table.
        backend.table("site_announcements").add(0, obj("id" to "n-1", "state" to "live", "preview" to obj(
            "id" to "n-1", "title" to "Бассейн закрыт 1 мая", "text" to "Тренировок не будет", "version" to "v1",
            "image" to obj("url" to "/api/v1/public/pool/media/$media"),
        )))
        rule.signIn("9000000001", "client1").see("Бассейн закрыт 1 мая").see("Тренировок не будет")
        // The picture counts as requested once its GET appears in backend.log.
        waitFor { "GET public/pool/media/$media" in backend.log }
        rule.tap("✕")
        gone("Бассейн закрыт 1 мая")
    }

    @Test
    fun guidesOpenTheGuideVideo() {
        // Единственная опубликованная инструкция раскрыта сразу.
        coach().tap("Инструкции").see("Как отметить посещение")
        // Only published guides are listed, so the draft's title must not appear.
        assertFalse(rule.shows("Черновик инструкции"))
        rule.tap("Смотреть видео")
        val intent = started()
        assertEquals("video/mp4", intent.type)
        // Before the viewer starts, the video is written to the app's cache under out/, named
        // after the guide title. Its bytes, compared as Base64, must equal the seeded video.
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "out/Инструкция.mp4")
        assertEquals("AAAAGGZ0eXBtcDQydmlkZW8=", Base64.getEncoder().encodeToString(cached.readBytes()))
    }

    @Test
    fun staffListShowsPhonesAndCalls() {
        // The staff list is checked by substrings, so the head count and the group count need not
        // be spelled in full.
        admin().tap("Тренеры").see("человек в штате", substring = true)
        rule.see("тренер · 2 группы", substring = true)
        rule.tap("Позвонить")
        // The first «Позвонить» on the list dials that coach's number.
        assertEquals("tel:+79000000002", started().dataString)
        scrollTo("Иванова Ольга")
    }

    @Test
    fun groupChatsCoachWritesToAllGroupsAndRemovesOwnMessage() {
        coach().tap("Чаты").tap("Чаты групп")
        rule.see("Группа «Дельфины»").see("Анна Петрова: Маша завтра придёт позже")
        // The (2) is the coach's group count; sending writes one group_chat row per group.
        rule.tap("Написать всем группам (2)")
        rule.type("Например: в субботу тренировок не будет", "В субботу тренировок не будет")
        tapLast("Отправить")
        rule.see("Отправлено в чаты групп: 2")
        assertEquals(2, backend.table("group_chat").count { it.str("author_id") == "u-coach" })
        // sorted() keeps the check independent of insertion order. u-client is expected twice and
        // u-new once among the group_chat notifications carrying this body.
        assertEquals(listOf("u-client", "u-client", "u-new"), backend.table("notifications")
            .filter { it.str("body") == "В субботу тренировок не будет" && it["data"]?.jsonObject?.str("type") == "group_chat" }.mapNotNull { it.str("user_id") }.sorted())
        rule.tap("Группа «Дельфины»").see("Анна Петрова · Маша").see("В субботу тренировок не будет")
        rule.type("Написать в чат группы…", "Начинаем в 17:00")
        tapIcon("Отправить")
        // Waits for the backend row before checking the screen, so the sent message is known to be
        // stored.
        waitFor { backend.table("group_chat").any { it.str("body") == "Начинаем в 17:00" } }
        rule.see("Написать в чат группы…").see("Начинаем в 17:00")
        // useUnmergedTree = true reaches the message's own text node, and long-pressing it opens
        // the remove dialog.
        rule.onAllNodes(hasText("Начинаем в 17:00"), true).onFirst().performTouchInput { longClick() }
        rule.see("Убрать сообщение?")
        tapLast("Убрать")
        gone("Начинаем в 17:00")
        assertTrue(backend.table("group_chat").none { it.str("body") == "Начинаем в 17:00" })
    }

    @Test
    fun teamRoomReadWriteClear() {
        admin().tap("Чаты").tap("Команда").tap("Открыть командный чат")
        rule.see("Завтра чаша закрыта с 12 до 14")
        rule.type("Написать в общий чат…", "Кто возьмёт замену в четверг?")
        tapIcon("Отправить")
        // The room starts with one seeded message, so a size of 2 means the new message was
        // stored.
        waitFor { backend.table("team_chat").size == 2 }
        rule.see("Написать в общий чат…").see("Кто возьмёт замену в четверг?")
        // The first «Убрать у себя» opens the dialog; tapLast presses the same label inside it.
        rule.tap("Убрать у себя")
        tapLast("Убрать у себя")
        // Both messages are hidden for this user only: the notice counts 2.
        rule.see("Скрыто 2 сообщения — только у вас")
        rule.tap("Открыть командный чат").see("Вы убрали общий чат у себя")
        // У остальных комната цела.
        assertEquals(2, backend.table("team_chat").size)
    }

    @Test
    fun laneBookingBookListMarkCancel() {
        admin().tap("Забронировать дорожку").see("Броней пока нет")
        // The first «Продолжить» is on the screen, and the second is in the dialog it opens.
        rule.tap("Продолжить")
        tapLast("Продолжить")
        typeExact("Название — что будет на дорожках", "Тренировка сборной")
        // 00:00–23:59 spans the whole day, so the booked day has already begun at any clock time,
        // and its roster is shown.
        typeExact("С", "00:00")
        typeExact("До", "23:59")
        rule.tap("Дельфины").tap("Забронировать")
        // Сохранённая бронь открывается карточкой; начавшийся день раскрыт составом.
        rule.see("Группы: Дельфины").see("Маша Петрова").see("Вова Новиков")
        // After one «Был», the summary reads «Пришли: 1 из 1» and a lane_marks row with status
        // attended exists for a-masha.
        rule.tap("Был")
        rule.see("Пришли: 1 из 1")
        assertTrue(backend.table("lane_marks").any { it.str("athlete_id") == "a-masha" && it.str("status") == "attended" })
        rule.tap("Отменить бронь")
        tapLast("Отменить")
        rule.see("Бронь отменена").see("отменена")
        // Cancelling keeps the booking row and sets canceled_at. single() also asserts that
        // exactly one booking exists.
        assertTrue(backend.table("lane_bookings").single().str("canceled_at") != null)
    }

    @Test
    fun ownSupportWritesWithAFile() {
        coach().tap("Техподдержка").see("Журнал выгружается в кабинете")
        rule.type("Написать в техподдержку…", "Не выгружается журнал")
        tapIcon("Приложить файл")
        // The file sits in this test's cache folder.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "journal.txt").apply { writeText("журнал за март") }
        val activity = shadowOf(rule.activity)
        val pick = activity.nextStartedActivityForResult
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.see("Приложено: journal.txt")
        tapIcon("Отправить")
        rule.see("Не выгружается журнал")
        gone("Приложено: journal.txt")
        // The newest support row is the one just sent, filed under the coach's id.
        val sent = backend.table("support_messages").last()
        assertEquals("u-coach", sent.str("client_id"))
        // The attachment is stored in the files table as Base64; decoding it must give back the
        // text written above.
        val data = backend.find("files", sent.str("attachment_id")!!).str("data")!!
        assertEquals("журнал за март", Base64.getDecoder().decode(data).decodeToString())
        rule.tap("Открыть файл").see("Это документ, а не фотография", substring = true)
    }

    // ── Rules the jobs rest on ──

    @Test
    fun removingSomeoneElsesGroupMessageIsRefused() {
        // gc-1 is another author's seeded message.
        coach().tap("Чаты").tap("Чаты групп").tap("Группа «Дельфины»").see("Маша завтра придёт позже")
        rule.onAllNodes(hasText("Маша завтра придёт позже"), true).onFirst().performTouchInput { longClick() }
        tapLast("Убрать")
        rule.see("Убрать можно только своё сообщение").see("Маша завтра придёт позже")
        // The refusal leaves gc-1 in the table.
        assertTrue(backend.table("group_chat").any { it.str("id") == "gc-1" })
    }

    @Test
    fun laneBookingWithoutTimeIsNotSent() {
        // No times are typed, so «С» and «До» stay empty.
        admin().tap("Забронировать дорожку").tap("Продолжить")
        tapLast("Продолжить")
        typeExact("Название — что будет на дорожках", "Тренировка сборной")
        rule.see("Дельфины").tap("Забронировать").see("Укажите время: с какого и до какого часа")
        // The form stops before sending: backend.log holds no «POST lane-bookings».
        assertFalse(backend.log.any { it == "POST lane-bookings" })
    }

    @Test
    fun laneBookingWithNoFreeLaneIsRefused() {
        // The seeded booking and lane day use today's date in the Asia/Tomsk zone.
        val today = LocalDate.now(ZoneId.of("Asia/Tomsk")).toString()
        // The pool is cut to one lane, so a single overlapping booking leaves no lane free.
        backend.table("site").replaceAll { it.with("lanes" to 1) }
        backend.table("lane_bookings") += obj(
            "id" to "lb-0", "title" to "Аренда", "date" to today, "until" to "", "slots" to listOf(obj("start" to "00:00", "end" to "23:59")),
            "group_ids" to emptyList<String>(), "athlete_ids" to emptyList<String>(), "created_by" to "u-owner",
        )
        // Lane 1 is held 10:00–11:00 today. The request for 10:30–12:00 overlaps it by 30 minutes,
        // so the free count is 1 − 1 = 0.
        backend.table("lane_days") += obj("id" to "ld-0", "booking_id" to "lb-0", "date" to today, "start_time" to "10:00", "end_time" to "11:00", "lanes" to listOf(1))
        admin().tap("Забронировать дорожку").tap("Продолжить")
        tapLast("Продолжить")
        typeExact("Название — что будет на дорожках", "Тренировка сборной")
        typeExact("С", "10:30")
        typeExact("До", "12:00")
        rule.see("Дельфины").tap("Забронировать")
        rule.see("свободно дорожек: 0", substring = true)
        // Only the seeded booking remains; the refused one was not stored.
        assertEquals(1, backend.table("lane_bookings").size)
    }

    @Test
    fun guideVideoMissingOnTheServerIsReported() {
        // With guide_videos emptied, the guide still lists but its video cannot be found.
        backend.table("guide_videos").clear()
        coach().tap("Инструкции").tap("Смотреть видео")
        rule.see("У инструкции нет видео")
    }

    @Test
    fun closedSiteNoticeStaysClosedUntilItsVersionChanges() {
        backend.table("site_announcements").add(0, obj("id" to "n-1", "state" to "live", "preview" to obj("id" to "n-1", "title" to "Бассейн закрыт 1 мая", "text" to "Тренировок не будет", "version" to "v1")))
        // The home's notice loads land first: one answered before the closing and applied after it would show v1 again.
        rule.signIn("9000000001", "client1").see("Тренировок не будет").quiet().press("✕")
        gone("Бассейн закрыт 1 мая")
        // A second notice shows once the reload's answer is applied; one applied after the next reload would hide v2.
        backend.table("site_announcements") += obj("id" to "n-2", "state" to "live", "preview" to obj("id" to "n-2", "title" to "Новое расписание", "text" to "С 10 мая в 18:00", "version" to "w1"))
        rule.tap("Памятка")
        // The system back leaves Памятка for the home, where the notices are loaded again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.see("С 10 мая в 18:00")
        // n-1 at v1 stays closed while the new n-2 shows beside it.
        assertFalse(rule.shows("Бассейн закрыт 1 мая"))
        // n-1 is replaced at the same index with version v2. A changed version makes a closed
        // notice show again.
        backend.table("site_announcements")[0] = obj("id" to "n-1", "state" to "live", "preview" to obj("id" to "n-1", "title" to "Бассейн закрыт 1 мая", "text" to "Тренировок не будет и 2 мая", "version" to "v2"))
        rule.tap("Памятка")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.see("Тренировок не будет и 2 мая")
    }
}
