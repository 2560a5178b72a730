/*
 * Robolectric tests of the content sections: admin chats, the editor's blog, pool settings pages
 * and the sauna desk. Each test signs in with a role and checks rows in the backend tables. Taps
 * go through press and tapEnabled, which advance the Compose main clock 4 s first so a toast no
 * longer covers the target. tapInDialog limits matches to dialog descendants, and until polls
 * backend state under its lock while the main thread runs. File pickers are answered by pickPhoto
 * with a PNG served through the PickedFiles provider. Dates are typed into the date picker's text
 * mode as MMddyyyy.
 */
package ru.pelvovan.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import ru.pelvovan.backend.text
import java.io.ByteArrayOutputStream
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.ZoneId

/** Admin sections of content: chats, blog, pool settings and announcements, sauna. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContentTest {
    /**
     * Launches MainActivity for each test; every helper below acts through it.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // ── Helpers ──

    private fun admin(tile: String) = rule.signIn("9000000003", "admin1").press(tile)

    /** [tap] after the pause in which a person lets the last toast fade: it covers the bottom of the screen. */
    private fun PoolRule.press(text: String, substring: Boolean = false): PoolRule = apply {
        see(text, substring)
        // advanceTimeBy moves the test's main clock, not wall time, so the pause costs no real
        // waiting.
        mainClock.advanceTimeBy(4_000)
        tap(text, substring)
    }

    /** Taps the first enabled clickable with [text]: pages hold several «Сохранить». */
    private fun tapEnabled(text: String, substring: Boolean = false) {
        // All three must hold: a disabled «Сохранить» on the same page would otherwise be tapped
        // and do nothing.
        val matcher = hasText(text, substring) and hasClickAction() and isEnabled()
        try {
            // Waits up to 10 s; on timeout the failure lists the texts on screen.
            rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("no enabled «$text»: ${rule.screenTexts()}", e)
        }
        rule.mainClock.advanceTimeBy(4_000)
        val node = rule.onAllNodes(matcher).onFirst()
        // Scrolling fails where the node has no scrollable parent. runCatching ignores that, and
        // the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** Waits until the page's save buttons are disabled again: the saved form is reloaded. */
    private fun savedAndReloaded() {
        rule.waitUntil(10_000) {
            // Done only when no «Сохраняем…» progress label remains and no enabled «Сохранить» is
            // left.
            rule.onAllNodes(hasText("Сохраняем…")).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText("Сохранить") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isEmpty()
        }
    }

    /** The system back: the open page's header takes it. */
    private fun back() {
        // The dispatcher is driven on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Back from a section to the home, and out of the app. */
    private fun signOut() {
        back()
        back()
        // Two backs reach the home, where «Профиль» is. The final «Войти» check proves the login
        // screen is back.
        rule.press("Профиль").tap("Выйти из приложения").tap("Выйти").see("Войти")
    }

    /** Scrolls the list to [text] (rows below the fold are not composed yet). */
    private fun scrollTo(text: String) {
        // Only the first node supporting scroll-to-node is searched, so this suits pages with one
        // list.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        rule.waitForIdle()
    }

    /** Taps [text] inside the open dialog. */
    private fun tapInDialog(text: String) {
        try {
            rule.waitUntil(10_000) {
                // hasAnyAncestor(isDialog()) skips same-named buttons on the page behind the
                // dialog.
                rule.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            throw AssertionError("no «$text» in a dialog: ${rule.screenTexts()}", e)
        }
        // OnClick is invoked as a semantics action rather than a touch, so nothing drawn over the
        // button can intercept it.
        rule.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Picks [date] in the date field [label]: the calendar dialog, switched to typing. */
    private fun pickDate(label: String, date: LocalDate) {
        rule.see(label)
        val field = rule.onAllNodes(hasText(label)).onFirst()
        runCatching { field.performScrollTo() }
        rule.mainClock.advanceTimeBy(4_000)
        // A touch at the field's centre opens the calendar dialog.
        field.performTouchInput { click() }
        // The picker's mode toggle is found by its content description.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Switch to text input mode")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Switch to text input mode")).onFirst().performClick()
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onFirst()
            .performTextReplacement("%02d%02d%04d".format(date.monthValue, date.dayOfMonth, date.year))
        tapInDialog("Готово")
    }

    /** Answers the file picker the last tap opened with a small PNG, as the system picker would. */
    private fun pickPhoto(name: String = "photo.png") {
        val shadow = shadowOf(rule.activity)
        // peek leaves the started request queued, so the next line can take it.
        rule.waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
        val asked = shadow.nextStartedActivityForResult
        // A 40×30 cyan bitmap, compressed to PNG bytes at quality 100.
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Registers PickedFiles under its authority, so a name query on the URI returns [name],
        // e.g. photo.png.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val uri = Uri.parse("content://${PickedFiles.AUTHORITY}/$name")
        // Opening this URI through the resolver yields the PNG bytes. The supplier builds a fresh
        // stream on each call.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        val data = Intent().setData(uri)
        // The activity result is delivered on the UI thread.
        rule.runOnUiThread { shadow.receiveResult(asked.intent, Activity.RESULT_OK, data) }
        rule.waitForIdle()
    }

    /** Waits for the stand-in's state while the app's main thread runs (its answers resume there). */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); synchronized(backend) { cond() } }

    /**
     * Counts exact log entries, e.g. «DELETE news/n-cup», so a request sent twice shows as 2.
     */
    private fun requests(path: String) = backend.log.count { it == path }

    /**
     * A getter: each read takes the current date in the Asia/Tomsk zone again.
     */
    private val tomskToday: LocalDate get() = LocalDate.now(ZoneId.of("Asia/Tomsk"))

    // ── Chats ──

    @Test
    fun familyChatIsReadAndAnswered() {
        // «ждут ответа: 1» is the count of families awaiting a reply before the thread is opened.
        admin("Чаты").see("ждут ответа: 1").press("Петрова Анна")
        rule.see("Спасибо! И ещё вопрос про субботнее плавание.")
        // Opening the thread marks the family's last message, m-c3, read.
        assertTrue(backend.find("chat_messages", "m-c3").str("read_at") != null)
        rule.type("Сообщение", "По субботам плаваем с десяти").press("Отправить")
        // The thread held five messages, so a size of 6 means the reply was stored.
        until { backend.table("chat_messages").size == 6 }
        val reply = backend.table("chat_messages").last()
        assertEquals("По субботам плаваем с десяти", reply.str("body"))
        // Booleans come back through str as text, hence "true".
        assertEquals("true", reply.str("from_staff"))
        assertEquals("u-client", reply.str("client_id"))
    }

    @Test
    fun familyQuestionReachesThePoolAndTheAnswerComesBack() {
        rule.signIn("9000000001", "client1").press("Чаты").press("Бассейн")
        rule.type("Сообщение", "Можно оплатить наличными?").tap("Отправить")
        until { backend.table("chat_messages").any { it.str("body") == "Можно оплатить наличными?" } }
        // Between roles the test returns home and logs out, so the next sign-in starts from
        // «Войти».
        signOut()
        // The client's new question raises the waiting count from 1 to 2.
        admin("Чаты").see("ждут ответа: 2").press("Петрова Анна").see("Можно оплатить наличными?")
        rule.type("Сообщение", "Да, на кассе").press("Отправить")
        until { backend.table("chat_messages").any { it.str("body") == "Да, на кассе" } }
        signOut()
        // The admin's answer shows on the client's side as one new message.
        rule.signIn("9000000001", "client1").press("Чаты").see("новых: 1").press("Бассейн").see("Да, на кассе")
    }

    @Test
    fun familyQuestionIsForwardedToSupport() {
        admin("Чаты").press("Петрова Анна").press("В техподдержку")
        // The dialog's «Передать» confirms the forward to support.
        tapInDialog("Передать")
        rule.see("передано: support")
        // The message keeps a forwarded_to mark; a support row with the same body is added, and
        // the family's support status becomes new.
        assertEquals("support", backend.find("chat_messages", "m-c3").str("forwarded_to"))
        assertTrue(backend.table("support_messages").any { it.str("client_id") == "u-client" && it.str("body") == "Спасибо! И ещё вопрос про субботнее плавание." })
        assertEquals("new", backend.find("support_status", "u-client").str("status"))
    }

    @Test
    fun familyQuestionIsForwardedToTheChildsCoach() {
        admin("Чаты").press("Петрова Анна").press("Тренеру")
        // The child is picked in the dialog by the name and group label shown there.
        tapInDialog("Маша Петрова · Дельфины")
        rule.see("передано: Игорь Смирнов")
        // Forwarding records the chosen athlete on the message and copies its text into the coach
        // chat.
        assertEquals("a-masha", backend.find("chat_messages", "m-c3").str("athlete_id"))
        assertTrue(backend.table("chat").any { it.str("kind") == "coach" && it.str("athlete_id") == "a-masha" && it.str("body") == "Спасибо! И ещё вопрос про субботнее плавание." })
    }

    @Test
    fun familyChatIsClearedForStaff() {
        // Clears only once the thread has loaded, so the load cannot land after the clear.
        admin("Чаты").press("Петрова Анна").see("Спасибо! И ещё вопрос про субботнее плавание.").press("Очистить")
        tapInDialog("Очистить")
        // Clearing flags each of this family's rows hidden rather than deleting them.
        rule.until { backend.table("chat_messages").filter { it.str("client_id") == "u-client" }.all { it.str("hidden") == "true" } }
        rule.see("Сообщений нет")
        assertTrue(backend.table("chat_messages").filter { it.str("client_id") == "u-client" }.all { it.str("hidden") == "true" })
    }

    @Test
    fun coachChatIsAnswered() {
        admin("Чаты").press("Тренеры").press("Смирнов Игорь").see("Завтра задержусь на десять минут")
        rule.type("Сообщение", "Хорошо, предупрежу группу").press("Отправить")
        until { backend.table("chat_staff_messages").any { it.str("body") == "Хорошо, предупрежу группу" } }
        // Answering also marks the coach's seeded message s-c1 read.
        assertTrue(backend.find("chat_staff_messages", "s-c1").str("read_at") != null)
    }

    @Test
    fun teamChatMessageIsSent() {
        admin("Чаты").press("Команда").press("Открыть командный чат").see("Завтра чаша закрыта с 12 до 14")
        rule.type("Написать в общий чат…", "Кто берёт субботу?")
        // The send icon has no text, so it is found by its content description.
        rule.onAllNodes(hasContentDescription("Отправить") and hasClickAction()).onFirst().performClick()
        until { backend.table("team_chat").any { it.str("body") == "Кто берёт субботу?" && it.str("author_id") == "u-admin" } }
    }

    @Test
    fun chatSearchOpensTheFoundThread() {
        admin("Чаты").type("Поиск по переписке", "субботнее").see("семья").press("Петрова Анна")
        rule.see("Спасибо! И ещё вопрос про субботнее плавание.")
        // The search runs on the server: backend.log must record «GET chat/search».
        assertTrue("GET chat/search" in backend.log)
    }

    // ── Blog ──

    private fun blog() = rule.signIn("9000000007", "editor1").press("Блог")

    @Test
    fun newsIsWrittenWithAPhotoAndPublished() {
        blog().see("Летнее расписание").press("Новость")
        rule.type("Заголовок", "Открыт летний лагерь").type("Текст", "Запись у администратора.")
        rule.press("Добавить фото")
        // pickPhoto answers the picker that «Добавить фото» opened.
        pickPhoto()
        rule.see("Фото 1 из 1")
        rule.press("Опубликовать")
        until { backend.table("news").any { it.str("title") == "Открыт летний лагерь" } }
        val news = backend.table("news").single { it.str("title") == "Открыт летний лагерь" }
        assertEquals("true", news.str("published"))
        val photo = news["images"]!!.jsonArray.single().jsonObject
        // Though a PNG was picked, the stored file must have the MIME type image/jpeg.
        assertEquals("image/jpeg", backend.find("files", photo.str("id")!!).str("mime"))
    }

    @Test
    fun newsDraftIsEditedAndPublished() {
        // The draft «Кубок бассейна» is newest, so its buttons come first.
        blog().see("Кубок бассейна").press("Изменить")
        rule.type("Заголовок", "Кубок бассейна для младших").press("Сохранить черновик")
        // Saving the draft changes its title and keeps it unpublished until the next step.
        until { backend.find("news", "n-cup").str("title") == "Кубок бассейна для младших" }
        tapEnabled("Опубликовать")
        until { backend.find("news", "n-cup").str("published") == "true" }
        // Publishing must also stamp published_at on the draft.
        assertTrue(backend.find("news", "n-cup").str("published_at") != null)
    }

    @Test
    fun publishedNewsIsUnpublishedAndNewsDeleted() {
        blog().see("Летнее расписание").press("Снять с сайта")
        tapInDialog("Снять")
        // Taking the published news off the site flips its published flag to false.
        until { backend.find("news", "n-summer").str("published") == "false" }
        // The first enabled «Удалить» is the draft's, since n-cup is the row that disappears.
        tapEnabled("Удалить")
        tapInDialog("Удалить")
        until { backend.table("news").none { it.str("id") == "n-cup" } }
        // Exactly one DELETE for n-cup: a second would mean a repeated request.
        assertEquals(1, requests("DELETE news/n-cup"))
    }

    @Test
    fun articleIsWrittenInANewRubric() {
        blog().press("Полезная информация").press("Рубрики").press("Новая рубрика")
        rule.type("Название", "Соревнования")
        tapInDialog("Добавить")
        until { backend.table("blog_rubrics").any { it.str("title") == "Соревнования" } }
        // Back leaves the rubric list for the articles page.
        back()
        // «Соревнования» selects the new rubric for the article.
        rule.press("Статья").type("Заголовок", "Первый старт").press("Соревнования").press("Текст")
        rule.type("Текст", "Как подготовиться к первым соревнованиям.").press("Опубликовать на сайте")
        tapEnabled("Сохранить")
        until { backend.table("blog_articles").any { it.str("title") == "Первый старт" } }
        val article = backend.table("blog_articles").single { it.str("title") == "Первый старт" }
        assertEquals(backend.table("blog_rubrics").single { it.str("title") == "Соревнования" }.str("id"), article.str("rubric_id"))
        assertEquals("true", article.str("published"))
        // The body is stored as a single text block holding the typed sentence.
        assertEquals("Как подготовиться к первым соревнованиям.", article["blocks"]!!.jsonArray.single().jsonObject.str("text"))
    }

    // ── Pool settings ──

    private fun settings(page: String) = admin("Настройки бассейна").press(page)

    /**
     * The one pool settings row, id main, re-read on every call.
     */
    private fun pool() = backend.find("pool_settings", "main")

    @Test
    fun poolInfoAndWaterAreSaved() {
        settings("О бассейне").type("Адрес", "Томск, ул. Речная, 7")
        tapEnabled("Сохранить")
        until { pool()["pool_info"]!!.jsonObject.str("address") == "Томск, ул. Речная, 7" }
        // Waits for the reload, so the next edit is made on the reloaded form.
        savedAndReloaded()
        // The decimal comma is accepted: «28,5» is stored as 28.5.
        rule.type("Градусов", "28,5")
        tapEnabled("Сохранить")
        until { pool()["water"]!!.jsonObject.str("temp_c") == "28.5" }
    }

    @Test
    fun rulesTimelineAndChecklistAreSaved() {
        settings("Правила посещения").type("Текст", "Без справки от врача в воду не пускаем.")
        tapEnabled("Сохранить")
        until {
            pool()["pool_rules"]!!.jsonObject["items"]!!.jsonArray[0].jsonObject.str("text") == "Без справки от врача в воду не пускаем."
        }
        savedAndReloaded()
        back()
        rule.press("Как проходят тренировки").type("Вся тренировка, мин", "50")
        tapEnabled("Сохранить")
        // The typed 50 is stored as a number and reads back through str as "50.0".
        until { pool()["pool_timeline"]!!.jsonObject.str("total_minutes") == "50.0" }
        savedAndReloaded()
        back()
        // One checklist item per line: the two lines become two items.
        rule.press("Что взять с собой").type("Что взять", "Шапочка\nПолотенце")
        tapEnabled("Сохранить")
        until {
            pool()["pool_checklist"]!!.jsonObject["categories"]!!.jsonArray[0].jsonObject["items"]!!.jsonArray.map { it.text } ==
                listOf("Шапочка", "Полотенце")
        }
    }

    @Test
    fun photoIsAddedToThePageMedia() {
        settings("Правила посещения").press("Добавить фото или видео")
        pickPhoto("rules.png")
        // The header counts used media slots: one of ten.
        rule.see("ФОТО И ВИДЕО · 1 ИЗ 10")
        tapEnabled("Сохранить")
        until { pool()["pool_rules"]!!.jsonObject["media"]!!.jsonArray.size == 1 }
        assertEquals("image/jpeg", pool()["pool_rules"]!!.jsonObject["media"]!!.jsonArray[0].jsonObject.str("mime"))
    }

    @Test
    fun directionIsAdded() {
        settings("Направления").see("Плавание для детей").press("+ направление")
        rule.type("Название", "Грудничковое плавание").type("Описание", "С трёх месяцев, с мамой.")
        tapEnabled("Сохранить")
        until { backend.table("pool_directions").any { it.str("title") == "Грудничковое плавание" } }
        val added = backend.table("pool_directions").single { it.str("title") == "Грудничковое плавание" }
        // The new direction gets sort 2 and starts active.
        assertEquals("2", added.str("sort"))
        assertEquals("true", added.str("active"))
    }

    @Test
    fun currentYearPricesAreSavedAfterConfirming() {
        // Only the first-child price is typed; other_children must keep 3500.
        settings("Цены на учебный год").type("Первый ребёнок, ₽ в месяц", "4200")
        tapEnabled("Сохранить цены", substring = true)
        // The save asks for confirmation; the dialog's «Сохранить» confirms it.
        tapInDialog("Сохранить")
        until { backend.table("pool_prices").isNotEmpty() }
        val saved = backend.table("pool_prices").single()
        assertEquals("4200.0", saved.str("first_child"))
        assertEquals("3500.0", saved.str("other_children"))
    }

    @Test
    fun coachRequestIsApproved() {
        settings("Анкеты тренеров").see("ждёт решения").press("Смирнов Игорь")
        tapEnabled("Одобрить")
        until { backend.find("pool_coach_requests", "cr-smirnov").str("status") == "approved" }
        // Approval copies the request's full name into the coach's profile row.
        assertEquals("Смирнов Игорь Петрович", backend.find("pool_coach_profiles", "u-coach")["profile"]!!.jsonObject.str("full_name"))
    }

    @Test
    fun closureCancelsTheTrainingsOfItsDays() {
        // The closure's start is read from ses-d-2's date, so the test follows the seeded data.
        val day = LocalDate.parse(backend.find("sessions", "ses-d-2").str("date"))
        settings("Закрытие бассейна")
        pickDate("С какого дня", day)
        rule.see("Отменится тренировок:", substring = true)
        tapEnabled("Закрыть бассейн")
        tapInDialog("Закрыть бассейн")
        until { backend.table("pool_closures").isNotEmpty() }
        assertEquals("canceled", backend.find("sessions", "ses-d-2").str("status"))
        // ses-d-0 must stay planned.
        assertEquals("planned", backend.find("sessions", "ses-d-0").str("status"))
        // take(10) keeps the yyyy-MM-dd part of the stored start.
        assertEquals(day.toString(), backend.table("pool_closures").single().str("starts_at")!!.take(10))
    }

    @Test
    fun announcementIsPreviewedAsInTheApp() {
        settings("Объявления на сайте").see("С Днём защиты детей!").see("на сайте", substring = true)
        tapEnabled("Посмотреть как в приложении")
        rule.see("Как в приложении")
        // The preview dialog shows the announcement's text as the app shows it.
        rule.see("Поздравляем всех юных пловцов!")
    }

    // ── Sauna ──

    private fun sauna() = rule.signIn("9000000008", "sauna1").press("Сауна")

    @Test
    fun saunaRequestIsConfirmed() {
        sauna().see("Иванов Сергей", substring = true).press("Подтвердить")
        tapInDialog("Подтвердить")
        until { backend.find("sauna_bookings", "sb-new").str("status") == "confirmed" }
        // The booking records the confirming staff member's name in decided_by.
        assertEquals("Светлана Морозова", backend.find("sauna_bookings", "sb-new").str("decided_by"))
    }

    @Test
    fun saunaPrepayIsAskedThenReceived() {
        sauna().see("Иванов Сергей", substring = true).press("Предоплата")
        tapInDialog("Запросить")
        until { backend.find("sauna_bookings", "sb-new").str("status") == "prepay" }
        // The requested prepayment, 1100, is stored in the booking's cost.
        assertEquals("1100.0", backend.find("sauna_bookings", "sb-new")["cost"]!!.jsonObject.str("prepay"))
        rule.press("Оплачено")
        tapInDialog("Подтвердить")
        until { backend.find("sauna_bookings", "sb-new").str("status") == "confirmed" }
        // «Оплачено» confirms the booking and sets prepay_paid.
        assertEquals("true", backend.find("sauna_bookings", "sb-new")["cost"]!!.jsonObject.str("prepay_paid"))
    }

    @Test
    fun saunaSeriesIsBooked() {
        sauna().see("НОВЫЕ ЗАЯВКИ").press("Календарь").press("Хаммам").type("На кого бронь или что занимает время", "Секция ветеранов").press("Каждую неделю")
        pickDate("По какое число", tomskToday.plusDays(14))
        // Weekly up to today + 14 gives today, + 7 and + 14: three visits.
        rule.see("Посещений: 3", substring = true).press("Занять регулярно")
        until { backend.table("sauna_bookings").count { it.str("name") == "Секция ветеранов" } == 3 }
        val visits = backend.table("sauna_bookings").filter { it.str("name") == "Секция ветеранов" }
        // The three rows share one series_id.
        assertEquals(1, visits.map { it.str("series_id") }.distinct().size)
        assertEquals(listOf(0L, 7L, 14L).map { tomskToday.plusDays(it).toString() }, visits.map { it.str("day") })
        assertTrue(visits.all { it.str("room_id") == "room-ham" && it.str("status") == "confirmed" })
    }

    @Test
    fun saunaSeriesIsCancelled() {
        sauna().see("НОВЫЕ ЗАЯВКИ")
        // The button lies below the fold, so the list is scrolled to it first.
        scrollTo("Снять всю регулярную")
        rule.press("Снять всю регулярную")
        tapInDialog("Отменить регулярную")
        // Cancelling the series declines every booking with series_id ser-walrus.
        until { backend.table("sauna_bookings").filter { it.str("series_id") == "ser-walrus" }.all { it.str("status") == "declined" } }
    }

    @Test
    fun saunaBookingIsTakenOffAndOldOnesPurged() {
        // Moves sb-held to today, so it shows on today's calendar.
        backend.update("sauna_bookings", "sb-held", mapOf("day" to JsonPrimitive(tomskToday.toString())))
        sauna().see("НОВЫЕ ЗАЯВКИ").press("Календарь").see("Кузнецова Ирина", substring = true).press("Снять бронь")
        tapInDialog("Снять бронь")
        until { backend.find("sauna_bookings", "sb-held").str("status") == "declined" }
        rule.press("Заявки", substring = true)
        scrollTo("Удалить навсегда")
        rule.press("Удалить навсегда")
        tapInDialog("Удалить")
        // The purge deletes the declined sb-gone and sb-held, while the new request sb-new stays.
        until { backend.table("sauna_bookings").none { it.str("id") == "sb-gone" || it.str("id") == "sb-held" } }
        assertTrue(backend.table("sauna_bookings").any { it.str("id") == "sb-new" })
    }

    // ── Rules and refusals ──

    @Test
    fun busyDaysOfASeriesAreSkippedOnlyWhenAsked() {
        // A confirmed hammam booking on today + 7 blocks the second weekly date.
        backend.table("sauna_bookings") += obj(
            "id" to "sb-busy", "room_id" to "room-ham", "day" to tomskToday.plusDays(7).toString(), "time_from" to "19:00",
            "hours" to 2, "adults" to 4, "kids" to 0, "name" to "Баня по четвергам", "status" to "confirmed", "source" to "staff",
        )
        sauna().see("НОВЫЕ ЗАЯВКИ").press("Календарь").press("Хаммам").type("На кого бронь или что занимает время", "Секция ветеранов").press("Каждую неделю")
        pickDate("По какое число", tomskToday.plusDays(14))
        rule.press("Занять регулярно").see("Часть дней занята")
        // Nothing is saved until the conflict dialog is answered.
        assertTrue(backend.table("sauna_bookings").none { it.str("name") == "Секция ветеранов" })
        // (2) is the three weekly dates minus the busy one.
        tapInDialog("Занять остальные (2)")
        until { backend.table("sauna_bookings").count { it.str("name") == "Секция ветеранов" } == 2 }
        assertTrue(backend.table("sauna_bookings").none { it.str("name") == "Секция ветеранов" && it.str("day") == tomskToday.plusDays(7).toString() })
    }

    @Test
    fun requestOnATakenTimeIsNotConfirmed() {
        val newOne = backend.find("sauna_bookings", "sb-new")
        // A confirmed staff booking on the request's day makes its time taken.
        backend.table("sauna_bookings") += obj(
            "id" to "sb-clash", "room_id" to "room-fin", "day" to newOne.str("day"), "time_from" to "19:00", "hours" to 1,
            "adults" to 2, "kids" to 0, "name" to "Петров Олег", "status" to "confirmed", "source" to "staff",
        )
        sauna().see("Иванов Сергей", substring = true).press("Подтвердить")
        tapInDialog("Подтвердить")
        rule.see("Это время уже занято: Петров Олег")
        // The refused request stays new.
        assertEquals("new", backend.find("sauna_bookings", "sb-new").str("status"))
    }

    @Test
    fun waterOutsideTheRangeIsRefusedWithTheReason() {
        settings("О бассейне").type("Градусов", "55")
        tapEnabled("Сохранить")
        rule.see("Температура — от 10 до 40 °C")
        // 55 lies outside 10–40, so the save is refused and the temperature keeps the seeded 29.0.
        assertEquals("29.0", pool()["water"]!!.jsonObject.str("temp_c"))
    }

    @Test
    fun rubricWithArticlesIsOnlyTakenOffTheList() {
        blog().press("Полезная информация").press("Рубрики").see("Техника").press("Изменить")
        tapInDialog("Удалить рубрику")
        tapInDialog("Убрать")
        // A rubric with articles is only marked inactive, not deleted.
        until { backend.find("blog_rubrics", "r-tech").str("active") == "false" }
        // Its article keeps rubric_id r-tech.
        assertEquals("r-tech", backend.find("blog_articles", "art-breath").str("rubric_id"))
        rule.see("УБРАННЫЕ")
    }

    @Test
    fun shortNewsTitleIsNotSent() {
        blog().press("Новость").type("Заголовок", "Ай").type("Текст", "Коротко.").press("Опубликовать")
        // Two letters fail the three-letter minimum, so the form stops before sending.
        rule.see("Заголовок — хотя бы три буквы")
        assertEquals(0, requests("POST news"))
        assertNull(backend.table("news").firstOrNull { it.str("title") == "Ай" })
    }
}

/** Files the test picks: a content provider like the one behind the system picker. */
class PickedFiles : ContentProvider() {
    /**
     * Must match the authority in the URIs and the registration made by pickPhoto.
     */
    companion object { const val AUTHORITY = "ru.pelvovan.app.test.picked" }

    /**
     * Returning true marks the provider ready.
     */
    override fun onCreate() = true
    /**
     * Every URI is reported as image/png, whatever its name.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * Returns one row whose display name is the URI's last segment, e.g. rules.png for the photo
     * picked on the rules page.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
