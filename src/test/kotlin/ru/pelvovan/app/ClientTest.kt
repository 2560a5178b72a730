/*
 * Adds the PoolRule steps shared by the client tests: signing in as the seeded parent, scrolling
 * lazy lists until a text is composed, clicking through semantics actions and answering the file
 * picker. It also adds a JUnit watcher that prints the backend's request log when a test fails.
 * Each step ends in waitForIdle or a wait, so the next step sees a settled screen, and steps chain
 * because each returns the rule. ClientTest then runs the parent's everyday tasks end to end and
 * checks backend tables, the request log and Robolectric shadows for started activities and
 * gallery writes.
 */
package ru.pelvovan.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Signs in as the seeded parent (children Маша and Петя). */
fun PoolRule.signInClient(): PoolRule = signIn("9000000001", "client1").see("Квитанции")

/** Answers the open file picker with a small file, as the person picking it would. */
fun PoolRule.pickFile(name: String, text: String = "скан") {
    // Pending UI work, such as launching the picker, finishes before its result is looked for.
    waitForIdle()
    val file = File(activity.cacheDir, name).apply { writeText(text) }
    runOnUiThread {
        val shadow = Shadows.shadowOf(activity)
        // Takes the next activity started for a result off the shadow's queue, and fails the test
        // at once if there is none.
        val picker = shadow.nextStartedActivityForResult ?: error("no file picker opened")
        // The activity receives RESULT_OK with the file's Uri as data, through the same callback
        // path as a real pick.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    // Lets the app read the file and update the screen before the next step.
    waitForIdle()
}

/** The seeded parent's requests (other users' requests are seeded too). */
fun clientRequests() = backend.table("requests").filter { it.str("author_id") == "u-client" }

/** Taps the last clickable with [text]: the one in an open dialog, above the screen's own. */
fun PoolRule.tapLast(text: String): PoolRule = apply {
    see(text)
    // The last matching node is clicked: when a screen button and a dialog button both match, the
    // count is 2 and index 1 is used.
    onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    waitForIdle()
}

/** Scrolls the list that holds [text] until it is composed on screen (a lazy list composes only what it shows). */
fun PoolRule.reach(text: String, substring: Boolean = false): PoolRule = apply {
    // The search gives up 10 seconds from now.
    val until = System.currentTimeMillis() + 10_000
    // The unmerged tree is searched (second argument true), so text inside a merged row or button
    // still counts.
    fun shown() = onAllNodes(hasText(text, substring), true).fetchSemanticsNodes().isNotEmpty()
    while (true) {
        waitForIdle()
        if (shown()) return@apply
        // Every scrollable container is tried, since the step can't tell which list holds the
        // text.
        val lists = onAllNodes(hasScrollToNodeAction())
        // runCatching swallows the failure from lists that lack the node, so one miss doesn't stop
        // the others from being scrolled.
        for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(hasText(text, substring)) }
        // Stops on success or after the deadline; otherwise it sleeps 200 ms and tries again,
        // giving lazy content time to load.
        if (shown() || System.currentTimeMillis() > until) break
        Thread.sleep(200)
    }
    // If the text never appeared, this see fails the test after a 100 ms wait.
    see(text, substring, timeout = 100)
}

/** Clicks the clickable with [text] through its click action: a home tile (the grid may still shift), a button low in a dialog. */
fun PoolRule.press(text: String): PoolRule = apply {
    see(text)
    // The semantics OnClick acts on the node itself rather than on a touch at its position, so a
    // layout that is still moving can't send the click elsewhere.
    onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Scrolls to [text] and clicks it (through its click action) once it is enabled. */
fun PoolRule.act(text: String, substring: Boolean = false): PoolRule = reach(text, substring).apply {
    // Only enabled, clickable nodes match, so a button that stays disabled while data loads is
    // waited for.
    val enabled = hasText(text, substring) and hasClickAction() and isEnabled()
    // Waits up to 5 seconds for the button to become enabled.
    waitUntil(5_000) { onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(enabled).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Scrolls to the field labelled [label] and types into it. */
fun PoolRule.fill(label: String, text: String): PoolRule = reach(label, substring = true).type(label, text)

/** Taps the icon button with this content description. */
fun PoolRule.tapIcon(description: String): PoolRule = apply {
    // Icons have no text, so they are found by content description; the wait lasts up to 10
    // seconds.
    waitUntil(10_000) { onAllNodes(hasContentDescription(description) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasContentDescription(description) and hasClickAction()).onFirst().performClick()
    waitForIdle()
}

/** Opens «Дети», closing the photo-consent question that greets a parent with an unanswered child. */
fun PoolRule.openKids(): PoolRule = press("Дети").tap("решу позже")

/** Prints what the app asked the stand-in, when a test fails. */
class BackendLogOnFailure : TestWatcher() {
    // The watcher only prints, beside the failing test's method name, and leaves the failure
    // itself unchanged.
    override fun failed(e: Throwable?, description: Description?) = println("BACKEND LOG ${description?.methodName}: ${backend.log}")
}

/** The parent's jobs: schedule, makeups, receipts, certificates, documents, events, awards, photos, chats, notifications, MAX. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val log = BackendLogOnFailure()

    @Test
    fun scheduleAndVisitsOfAChild() {
        // A seeded attendance mark gives the visits screen a row to show.
        backend.table("marks") += obj("id" to "m-1", "session_id" to "ses-d-0", "athlete_id" to "a-masha", "status" to "attended")
        rule.signInClient().press("Расписание").see("18:00 · «Акулы»")
        assertTrue(rule.shows("17:00 · «Дельфины»"))
        // Back to home before opening the kids screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.openKids().act("Посещения").see("был(а)")
        assertTrue("GET visits/history/a-masha" in backend.log)
    }

    @Test
    fun warnAbsentAndTakeItBack() {
        rule.signInClient().press("Расписание").tap("Петя").act("Не придёт")
        rule.type("Причина", "заболел").tap("Предупредить").see("Занятие вернулось на баланс", substring = true).see("не придёт")
        val id = "b-ses-s-1-a-petya"
        // Warning of an absence cancels the booking and adds a makeup credit: makeup_left goes 0 →
        // 1.
        assertEquals("canceled", backend.find("bookings", id).str("status"))
        assertEquals("1", backend.find("athletes", "a-petya").str("makeup_left"))
        rule.act("Снять отметку").see("Восстановление за этот пропуск снято с баланса", substring = true)
        // Taking the warning back restores the booking and takes the credit back: makeup_left goes
        // 1 → 0.
        assertEquals("booked", backend.find("bookings", id).str("status"))
        assertEquals("0", backend.find("athletes", "a-petya").str("makeup_left"))
    }

    @Test
    fun makeupIsBookedFromACreditIntoAFreeSlot() {
        // The free slot offered for the makeup shows 11 places.
        rule.signInClient().tap("Входящие").tap("решу позже").act("Куда можно прийти").see("мест: 11", substring = true)
        rule.act("Записаться").see("Записали на", substring = true)
        // Booking a makeup adds a booking of kind makeup in ses-s-1, zeroes makeup_left and marks
        // the credit mc-masha-1 used.
        val booking = backend.table("bookings").single { it.str("kind") == "makeup" && it.str("athlete_id") == "a-masha" }
        assertEquals("ses-s-1", booking.str("session_id"))
        assertEquals("0", backend.find("athletes", "a-masha").str("makeup_left"))
        assertEquals("true", backend.find("client_makeup_credits", "mc-masha-1").str("used"))
    }

    @Test
    fun receiptIsPaidByQrDisputedAndReportedPaid() {
        rule.signInClient().press("Квитанции").act("QR").see("К оплате", substring = true)
        // The QR image is fetched as the file f-qr-masha.
        rule.waitUntil(5_000) { rule.waitForIdle(); "GET files/f-qr-masha" in backend.log }
        rule.tap("Готово").act("Я оплатил").see("Спасибо!").tap("Понятно")
        rule.act("Оспорить").type("Что не так", "болели половину месяца").tap("Отправить")
        rule.reach("оспорена, ждёт решения администратора")
        // The dispute becomes a pending request of kind receipt_dispute for the child.
        val dispute = clientRequests().single { it.str("kind") == "receipt_dispute" }
        assertEquals("a-masha", dispute.str("athlete_id"))
        assertEquals("pending", dispute.str("status"))
    }

    @Test
    fun medicalCertificateIsAttached() {
        rule.signInClient().press("Приложить справку").act("Приложить").act("Петрова Маша").tap("Дата анализа")
        // The date picker is switched to text input, where the date three days before today is
        // typed as digits in MMddyyyy order.
        rule.tapIcon("Switch to text input mode").type("Date", LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("MMddyyyy"))).tap("Готово")
        rule.press("Выбрать файл").pickFile("spravka.txt")
        rule.press("Отправить")
        // Uploading the file and saving the certificate may take a while, so this waits up to 15
        // seconds.
        rule.waitUntil(15_000) { rule.waitForIdle(); backend.table("certificates").any { it.str("athlete_id") == "a-masha" } }
        val cert = backend.table("certificates").single { it.str("athlete_id") == "a-masha" }
        assertEquals("a-masha", cert.str("athlete_id"))
        assertEquals("enterobiasis", cert.str("kind"))
        assertEquals(LocalDate.now().minusDays(3).toString(), cert.str("issued_on"))
        // The attachment id points to the uploaded file row, which keeps the picked file's name.
        assertEquals("spravka.txt", backend.find("files", cert.str("attachment_id")!!).str("name"))
    }

    @Test
    fun documentsAndContractData() {
        rule.signInClient().press("Документы").reach("не хватает: договор").act("Петрова Маша").fill("Почта", "anna.p@mail.ru").act("Сохранить анкету")
        rule.see("Анкета сохранена").see("Почта: anna@mail.ru → anna.p@mail.ru").tap("Понятно")
        // The save reports the email change as old → new and writes the new value into
        // data.customer_email of the client_documents row.
        assertEquals("anna.p@mail.ru", (backend.find("client_documents", "a-masha")["data"] as JsonObject).str("customer_email"))
        rule.act("Договор")
        // Opening the contract requests it from the backend, and only that request is checked.
        rule.waitUntil(5_000) { rule.waitForIdle(); "GET documents/athlete/a-masha/contract" in backend.log }
    }

    @Test
    fun eventSignUpAndCancel() {
        rule.signInClient().press("Мероприятия").act("Записать: Маша").see("Петрова Маша · записан, не оплачено")
        assertTrue(rule.shows("Оплатить по QR"))
        rule.act("Отменить").tap("Отменить запись").see("Записать: Маша")
        // Canceling removes the signup row.
        assertTrue(backend.table("event_signups").none { it.str("athlete_id") == "a-masha" })
    }

    @Test
    fun awardsAndHallOfFame() {
        rule.signInClient().press("Успехи").reach("ЗАЛ СЛАВЫ").reach("Лучший прогресс сезона")
        // The awards screen loads both the child's awards and the hall of fame.
        assertTrue("GET awards/athlete/a-masha" in backend.log && "GET hall" in backend.log)
        rule.reach("медалей")
    }

    @Test
    fun groupPhotoIsViewedAndSaved() {
        rule.signInClient().press("Фото и видео").see("Учимся нырять")
        // A thumbnail is accepted in any of three forms: by its content description or by one of
        // two texts.
        val thumb = hasClickAction() and (hasContentDescription("Фото от тренера") or hasText("фото") or hasText("…"))
        rule.waitUntil(5_000) { rule.onAllNodes(thumb).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(thumb).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.press("Сохранить")
        rule.waitUntil(5_000) {
            // Saving writes to MediaStore, and the shadow content resolver records every insert;
            // the expected name ends in the file id f-photo-1 and .png.
            Shadows.shadowOf(rule.activity.contentResolver).insertStatements
                .any { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == "kasatka-f-photo-1.png" }
        }
        rule.see("Сохранено в галерею, альбом «Касатка»")
        // The image was fetched from the media item's file.
        assertTrue("GET media/mp-1/files/f-photo-1" in backend.log)
    }

    @Test
    fun photoConsentRequestIsAnswered() {
        rule.signInClient().tap("Входящие").see("Речь о ребёнке: Петров Петя.")
        rule.act("Разрешаю")
        // Answering the question sets photo_consent on the second child's athlete row.
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.find("athletes", "a-petya").str("photo_consent") == "true" }
        assertTrue("POST photo-consent" in backend.log)
    }

    @Test
    fun questionWithAFileGoesToThePool() {
        rule.signInClient().press("Написать в бассейн").act("Оплата, квитанции, абонемент")
        rule.type("Сообщение", "Пришлите, пожалуйста, квитанцию").tapIcon("Приложить файл").pickFile("check.txt")
        rule.see("Вложение: check.txt").act("Отправить").see("Вопрос отправлен администратору.", timeout = 20_000)
        // last() relies on the new message being appended at the end of the table.
        val m = backend.table("chat_messages").last()
        // The topic chosen on screen is stored as payment.
        assertEquals("payment", m.str("topic"))
        // The message's attachment id points to the uploaded file row, named after the picked
        // file.
        assertEquals("check.txt", backend.find("files", m.str("attachment_id")!!).str("name"))
    }

    @Test
    fun birthdayGreetingShowsTheCake() {
        // The branch chat opens from the chats list, which shows three new messages.
        rule.signInClient().press("Чаты").see("новых: 3").act("Бассейн").see("С днём рождения, Маша!")
        assertTrue(rule.shows("\uD83C\uDF82"))
        assertTrue("GET chat/branch" in backend.log)
    }

    @Test
    fun parentReadsAndWritesTheGroupChat() {
        // A coach message seeded into the group's chat, so the parent sees it on opening.
        backend.table("group_chat") += obj("id" to "gc-2", "group_id" to "g-sharks", "author_id" to "u-coach", "body" to "Завтра сдаём нормативы", "created_at" to "2026-03-05T07:00:00Z")
        rule.signInClient().press("Чаты").tap("Группа «Акулы»").see("Игорь Смирнов · тренер").see("Завтра сдаём нормативы")
        // The group chat's send button is an icon, so it is found by its content description.
        rule.type("Написать в чат группы…", "Петя будет").tapIcon("Отправить")
        rule.until { backend.table("group_chat").any { it.str("author_id") == "u-client" && it.str("body") == "Петя будет" } }
    }

    @Test
    fun inboxApprovesSecondParentAndRatesTheTraining() {
        rule.signInClient().tap("Входящие").tap("решу позже").see("Петров Олег просит доступ", substring = true)
        // Granting access closes a confirmation and creates the guardian link for a-masha.
        rule.act("Дать доступ").dismiss("Доступ выдан")
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.table("client_guardians").any { it.str("user_id") == "u-dad" && it.str("athlete_id") == "a-masha" } }
        // tapLast presses the rating dialog's send button rather than a screen button with the
        // same text.
        rule.act("Оценить").tap("5").tapLast("Отправить").see("Спасибо! Оценку увидит бассейн.")
        assertEquals("5", backend.table("reviews").single { it.str("user_id") == "u-client" }.str("rating"))
    }

    @Test
    fun notificationsAreCleared() {
        // Three notifications with ids 9001 to 9003 for the parent, the second already read; the
        // clear-all option counts all 3, the read one included.
        listOf("Тренировка перенесена", "Квитанция за месяц", "Новое мероприятие").forEachIndexed { i, title ->
            backend.table("notifications") += obj("id" to 9001 + i, "user_id" to "u-client", "category" to "info", "title" to title,
                "body" to "…", "created_at" to "2026-01-0${i + 1}T10:00:00Z", "read_at" to if (i == 1) "2026-01-02T11:00:00Z" else null)
        }
        rule.signInClient().press("Уведомления").see("Тренировка перенесена").act("Очистить").act("Все · 3")
        rule.see("Уведомлений пока нет")
        // Clearing deletes the parent's rows rather than marking them read.
        assertTrue(backend.table("notifications").none { it.str("user_id") == "u-client" })
    }

    @Test
    fun maxBotIsConnectedAndDisconnected() {
        rule.signInClient().press("Подключить MAX-бота").see("Откройте MAX и нажмите «Начать»")
        // Connecting creates a single link row, and its user id is reused for the bot row below.
        val link = backend.table("max_links").single()
        // A bot row for that user shows the profile as connected, with a disconnect button.
        backend.table("max_bots") += obj("id" to "mx-1", "user_id" to link.str("user_id"), "name" to "Анна", "on" to true)
        // Disconnecting asks for confirmation, and tapLast presses the dialog's button; the
        // connect tile coming back shows the new state.
        rule.tap("Профиль").act("Отключить").tapLast("Отключить").reach("Подключить MAX-бота")
        assertTrue(backend.table("max_bots").isEmpty())
    }

    @Test
    fun memoForParents() {
        rule.signInClient().press("Памятка").see("что взять с собой и как предупредить о пропуске")
        // The memo's text sits low in a lazy list, so it is reached by scrolling.
        rule.reach("Приходите заранее, чтобы спокойно переодеться.")
    }
}
