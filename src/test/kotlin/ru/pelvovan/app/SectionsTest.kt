package ru.pelvovan.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import java.time.LocalDate
import java.time.ZoneId

/** Files the system picker hands back in the tests: content://…testfiles/<name>, with a type and a display name. */
class SectionFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "ru.pelvovan.app.testfiles"
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }
    override fun onCreate() = true
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The pool's today, as the app reckons it. */
fun poolDay(): LocalDate = LocalDate.now(ZoneId.of("Asia/Tomsk"))

/** Answers the system file picker the screen just opened with [name]. */
fun PoolRule.pickInPicker(name: String, mime: String, bytes: ByteArray) {
    SectionFiles.files[name] = mime to bytes
    // The content itself is served by Robolectric's resolver; the provider tells its type and name.
    Shadows.shadowOf(activity.contentResolver).registerInputStreamSupplier(SectionFiles.uri(name)) { bytes.inputStream() }
    val shadow = Shadows.shadowOf(activity)
    waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
    val started = shadow.nextStartedActivityForResult
    runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(SectionFiles.uri(name))) }
    waitForIdle()
}

/** Scrolls the lists of the screen until [text] is composed (a lazy list composes only what it shows), then waits for it. */
fun PoolRule.reachText(text: String, substring: Boolean = false): PoolRule = apply {
    runCatching { find(text, substring) }
    see(text, substring)
}

/** Scrolls to [text] and presses it (its click action: a toast or the edge of the screen does not get in the way). */
fun PoolRule.go(text: String, substring: Boolean = false): PoolRule = apply {
    reachText(text, substring)
    // A button stays off while the screen's last action is still under way, and a list that
    // reloads drops its rows for a moment.
    val enabled = hasText(text, substring) and hasClickAction() and isEnabled()
    waitUntil(5_000) { runCatching { onAllNodes(enabled).onFirst().performSemanticsAction(SemanticsActions.OnClick) }.isSuccess }
    waitForIdle()
}

/** Taps a grid cell without text: the one in the row of [rowText] and the column of [colText]. */
fun PoolRule.tapCell(rowText: String, colText: String): PoolRule = apply {
    val x = reachText(colText).onAllNodes(hasText(colText), true).fetchSemanticsNodes().first().boundsInRoot.center.x
    reachText(rowText)
    runCatching { onAllNodes(hasText(rowText), true).onFirst().performScrollTo() }
    val y = onAllNodes(hasText(rowText), true).fetchSemanticsNodes().first().boundsInRoot.center.y
    onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(x, y)) }
    waitForIdle()
}

/** Presses the last clickable with [text] (the one in a dialog over the screen), also where the dialog cuts it off. */
fun PoolRule.tapInDialog(text: String, substring: Boolean = false): PoolRule = apply {
    see(text, substring)
    onAllNodes(hasText(text, substring) and hasClickAction() and hasAnyAncestor(isDialog())).onLast().performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** The file viewer opened on what [request] ("GET path") fetched. */
fun PoolRule.seeFile(request: String): PoolRule = apply {
    until { synchronized(backend) { request in backend.log } }
    see("Закрыть")
}

fun sectionRows(name: String): List<JsonObject> = synchronized(backend) { backend.table(name).toList() }

/** Admin sections, one test per job, as admin 9000000003 through the real screens. */
// The default screen (a tall one makes Robolectric's dialogs never idle): lists are scrolled to what is tapped.
@RunWith(RobolectricTestRunner::class)
class SectionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun files() {
        Robolectric.setupContentProvider(SectionFiles::class.java, SectionFiles.AUTHORITY)
    }

    private fun open(section: String) = rule.signIn("9000000003", "admin1").go(section)

    private val thisMonth get() = poolDay().withDayOfMonth(1).toString()
    private val monthLabel get() = listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")[poolDay().monthValue - 1] +
        " " + poolDay().year.toString().takeLast(2)

    @Test
    fun payments() {
        open("Оплаты").see("ОПЛАТЫ ПО МЕСЯЦАМ")
        // Mark the month paid in cash, then take the mark off.
        rule.tapCell("Маша Петрова", monthLabel).tapInDialog("Наличные")
        rule.until { sectionRows("payments").any { it.str("athlete_id") == "a-masha" && it.str("month") == thisMonth && it.str("method") == "cash" } }
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("оплачено"), true).fetchSemanticsNodes().isNotEmpty() }
        // The toast lies over Маша's row, the last one at the foot of the screen.
        rule.dismiss("Маша Петрова: ").tapCell("Маша Петрова", monthLabel).see("Убрать оплату за", substring = true).tapInDialog("Убрать")
        rule.until { sectionRows("payments").none { it.str("athlete_id") == "a-masha" } }
        // A bank statement: one line names Петя, the other nobody.
        rule.go("Выбрать файл")
        rule.pickInPicker("statement.csv", "text/csv", "${poolDay()};6000;Оплата за Петров Петя\n${poolDay()};1200;Перевод от Иванова\n".encodeToByteArray())
        rule.see("проведено 1").see("не опознано 1")
        rule.until { sectionRows("payments").any { it.str("athlete_id") == "a-petya" && it.str("source") == "statement" } }
        // The seeded unknown payment goes to Маша; the payer is not her family, so the desk confirms.
        rule.see("НЕОПОЗНАННЫЕ ПЛАТЕЖИ · 2").go("Привязать к ребёнку").see("Чей это платёж?")
        rule.tapInDialog("Маша Петрова").tapInDialog("Записать оплату").see("Проверьте плательщика").tapInDialog("Да, записать")
        rule.until { sectionRows("unmatched").first { it.str("id") == "um-1" }.str("state") == "assigned" }
        // Remind the debtors and set the prices.
        rule.go("Напомнить сейчас", substring = true).tapInDialog("Напомнить")
        rule.until { sectionRows("notifications").any { it.str("user_id") == "u-new" && it.str("title") == "Напоминание об оплате" } }
        rule.type("За первого ребёнка", "5000").type("За второго и следующих", "4500").go("Сохранить цены")
        rule.until { sectionRows("sec_plans").single().str("price") == "5000" }
    }

    @Test
    fun receipts() {
        open("Квитанции").see("выставлено", substring = true)
        // Вова has no receipt for the month yet: issue it.
        val vova = sectionRows("athletes").first { it.str("id") == "a-vova" }
        rule.see("Вова Новиков")
        rule.onAllNodes(hasText("Выставить") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.tapInDialog("Выставить")
        rule.until { sectionRows("receipts").any { it.str("athlete_id") == vova.str("id") } }
        rule.reloaded("POST documents/receipts/issue", "GET documents/receipts")
        // Маша's amount: 3000 by agreement (her row is the first).
        rule.onAllNodes(hasText("Изменить сумму") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.type("Рублей", "3000").tapInDialog("Поставить")
        rule.until { sectionRows("client_receipts").first { it.str("id") == "rc-masha-now" }.str("amount") == "3000" }
        // Pause the schedule, then print the pack of the month.
        rule.go("Приостановить").see("Выставление квитанций приостановлено")
        rule.until { sectionRows("receipts_auto").lastOrNull()?.str("enabled") == "false" }
        rule.go("Сформировать пачкой", substring = true).tapInDialog("Все за месяц", substring = true).seeFile("GET documents/receipts.pdf")
        rule.until { sectionRows("receipts").all { it.str("printed_at") != null } }
    }

    @Test
    fun receiptDisputeIsAgreedAtANewAmount() {
        open("Квитанции").go("Решить").tapInDialog("Согласиться и поставить сумму")
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onFirst().performTextReplacement("2400")
        rule.tapInDialog("Согласиться")
        rule.until { sectionRows("receipts").any { it.str("athlete_id") == "a-vova2" && it.str("amount") == "2400" } }
        rule.see("Согласовано", substring = true)
    }

    private fun sessionToday() {
        // The seeded training of the Dolphins falls on the pool's today.
        synchronized(backend) { backend.update("sessions", "ses-d-0", mapOf("date" to JsonPrimitive(poolDay().toString()))) }
    }

    /** Opens the Dolphins' training on the pool's tomorrow: only a training not yet begun is moved or cancelled. */
    private fun sessionTomorrow(): PoolRule {
        synchronized(backend) { backend.update("sessions", "ses-d-0", mapOf("date" to JsonPrimitive(poolDay().plusDays(1).toString()))) }
        // Its two trainings («Акулы» as well) load. Their rows follow the lanes grid, which may load
        // after them and push them down: the list jumps to this one's row until it shows.
        open("Тренировки").tapIcon("Следующий день").see("2 тренировки", substring = true)
        rule.waitUntil(10_000) {
            runCatching { rule.onNode(hasScrollToKeyAction()).performScrollToKey("ses-d-0") }
            rule.onAllNodes(hasText("Дельфины") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        return rule.go("Дельфины")
    }

    @Test
    fun trainingsOfADay() {
        sessionTomorrow().reachText("Маша Петрова").reachText("Вова Новиков")
        // Mark Маша, comment on her, give her a medal.
        rule.go("Был")
        rule.until { sectionRows("marks").any { it.str("athlete_id") == "a-masha" && it.str("status") == "attended" } }
        rule.go("+ комментарий").type("Что сказать родителю", "Отлично плыла на спине").tapInDialog("Сохранить")
        rule.until { sectionRows("marks").any { it.str("coach_comment") == "Отлично плыла на спине" } }
        // Reopened, the dialog starts from the saved comment.
        rule.go("Комментарий").see("Отлично плыла на спине").see("Пустое поле сотрёт комментарий", substring = true).tapInDialog("Отмена")
        rule.go("Медаль")
        rule.until { sectionRows("awards").any { it.str("athlete_id") == "a-masha" && it.str("session_id") == "ses-d-0" } }
        // Announce to the group, cancel, restore, move it on.
        rule.go("Объявление группе").type("Например: приносить шапочки", "Приносите шапочки").tapInDialog("Отправить всем родителям")
        rule.until { sectionRows("announcements").any { it.str("text") == "Приносите шапочки" } }
        rule.go("Отменить тренировку").type("Причина — её увидят родители", "Бассейн на ремонте").tapInDialog("Отменить тренировку")
        rule.until { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "canceled" }
        rule.go("Вернуть в расписание")
        rule.until { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "planned" }
        val later = poolDay().plusDays(3).toString()
        rule.go("Перенести").type("Дата", later).tapInDialog("Перенести")
        rule.until { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("date") == later }
    }

    @Test
    fun poolWeekShowsTheDaysChanges() {
        sessionToday()
        // Another day of this week: Акулы's training there moved from 18:00 to 19:00.
        val other = poolDay().let { if (it.dayOfWeek == java.time.DayOfWeek.SUNDAY) it.minusDays(1) else it.plusDays(1) }
        synchronized(backend) {
            backend.update("sessions", "ses-d-0", mapOf("status" to JsonPrimitive("canceled"), "cancel_reason" to JsonPrimitive("Ремонт")))
            backend.update("sessions", "ses-s-1", mapOf("date" to JsonPrimitive(other.toString()), "starts_at" to JsonPrimitive("19:00"), "ends_at" to JsonPrimitive("20:00"),
                "moved_from" to JsonPrimitive(other.atTime(18, 0).atZone(ZoneId.of("Asia/Tomsk")).toInstant().toString())))
        }
        open("Тренировки").see("ДОРОЖКИ НА", substring = true)
        rule.reachText("ИЗМЕНЕНИЯ ДНЯ · 1").reachText("Ремонт")
        rule.until { backend.log.any { it == "GET dashboard/pool-schedule/week" } }
        // The whole week shows where the moved training went and where it left.
        rule.go("вся неделя").reachText("ИЗМЕНЕНИЯ НЕДЕЛИ · 3").reachText("перенос с 18:00").reachText("→ перенесена на 19:00")
    }

    @Test
    fun poolScheduleGrid() {
        // Акулы lost their coach.
        synchronized(backend) { backend.update("groups", "g-sharks", mapOf("coach_id" to JsonNull, "coach_name" to JsonNull)) }
        open("Расписание чаши").see("Без тренера: 1 — Акулы")
        // Put Дельфины into Monday 08:00, lane 3.
        rule.go("пн").tapCell("08:00", "дор. 3").see("Какая группа встанет в эту воду")
        rule.tapInDialog("Дельфины").tapInDialog("Поставить")
        rule.until { sectionRows("groups").first { it.str("id") == "g-dolphins" }.let { g -> (g["slots"] as JsonArray).size == 3 } }
        // Give Акулы (Monday 18:00, lane 2) a coach.
        rule.tapCell("17:45", "дор. 2").see("тренер не назначен").tapInDialog("Смирнов Игорь")
        rule.until { sectionRows("groups").first { it.str("id") == "g-sharks" }.str("coach_id") == "u-coach" }
        rule.go("Выгрузить PDF").seeFile("GET dashboard/pool-schedule.pdf")
    }

    @Test
    fun callsToMake() {
        open("На обзвон").reachText("Петя Петров").reachText("Вова Новиков")
        rule.go("Написать всем").see("Получателей:", substring = true)
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Ждём на тренировках!")
        rule.tapInDialog("Отправить")
        rule.see("Отправлено:", substring = true)
        rule.until {
            sectionRows("notifications").filter { it.str("body") == "Ждём на тренировках!" }.map { it.str("user_id") }.containsAll(listOf("u-client", "u-new"))
        }
        rule.go("Разобрано", substring = true).tapInDialog("Разобрано").see("Все оплатили. Так держать.")
        rule.until { sectionRows("attention_handled").map { it.str("athlete_id") }.containsAll(listOf("a-petya", "a-vova")) }
    }

    @Test
    fun events() {
        open("Мероприятия").go("Мероприятие").see("Новое мероприятие")
        rule.type("Название", "Весенний заплыв")
        // The cover image is picked from the phone.
        rule.tapInDialog("Загрузить картинку")
        rule.pickInPicker("cover.png", "image/png", tinyPng())
        rule.see("Заменить картинку").tapInDialog("Создать").see("Весенний заплыв")
        rule.until { sectionRows("events").single { it.str("title") == "Весенний заплыв" }.str("cover_id") != null }
        // Edit it, sign Петя up, mark him paid, open the receipts.
        val id = sectionRows("events").single { it.str("title") == "Весенний заплыв" }.str("id")
        rule.go("Весенний заплыв").go("Заменить файл").type("Название", "Весенний заплыв на кубок").tapInDialog("Сохранить")
        rule.until { sectionRows("events").any { it.str("title") == "Весенний заплыв на кубок" && it.str("cover_id") != null } }
        // The save reloads the roster: its (empty) answer must land before the sign-up's.
        rule.reloaded("PATCH events/$id", "GET events/$id")
        rule.go("+ Добавить участника").tapInDialog("Петров Петя")
        rule.until { sectionRows("event_signups").any { it.str("athlete_id") == "a-petya" } }
        rule.go("Оплатил")
        rule.until { sectionRows("event_signups").single { it.str("athlete_id") == "a-petya" }.str("paid_at") != null }
        rule.go("Квитанция").seeFile("GET events/$id/receipts.pdf")
    }

    @Test
    fun hallOfFame() {
        synchronized(backend) { backend.insert("marks", obj("session_id" to "ses-d-0", "athlete_id" to "a-masha", "status" to "attended")) }
        open("Зал славы").reachText("Самый преданный пловец")
        // A new nomination picked by hand.
        rule.go("+ номинация").type("Название", "Лучший ныряльщик").tapInDialog("Вручную").tapInDialog("Сохранить")
        rule.until { sectionRows("hall_nominations").any { it.str("title") == "Лучший ныряльщик" && it.str("rule") == "manual" } }
        // Маша leads by attendance: give her the title, then the season's CSV.
        rule.go("Кандидаты").reachText("посещений: 1", substring = true).go("Присвоить")
        rule.until { sectionRows("hall").any { it.str("athlete_id") == "a-masha" && it.str("title") == "Самый преданный пловец" } }
        rule.see("«Самый преданный пловец» присуждено: Маша Петрова")
        rule.go("Итоги сезона в CSV").seeFile("GET hall/export.csv")
    }

    @Test
    fun monthRegister() {
        sessionToday()
        synchronized(backend) { backend.insert("marks", obj("session_id" to "ses-d-0", "athlete_id" to "a-masha", "status" to "attended", "kind" to "group")) }
        open("Ведомость за месяц").go("Дельфины").see("Маша П.").see("Вова Н.")
        rule.until { backend.log.any { it == "GET groups/g-dolphins/register" } }
    }

    @Test
    fun actionJournalWithUndo() {
        sessionTomorrow().reachText("Вова Новиков").go("Отменить тренировку")
            .type("Причина — её увидят родители", "Соревнования").tapInDialog("Отменить тренировку")
        rule.until { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "canceled" }
        repeat(3) {
            if (rule.onAllNodes(hasText("Журнал действий"), true).fetchSemanticsNodes().isEmpty()) {
                rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                rule.waitForIdle()
            }
        }
        rule.go("Журнал действий").reachText("Отмена тренировки «Дельфины»").go("Отменить").tapInDialog("Отменить")
        rule.until { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "planned" }
        rule.see("Тренировка снова в расписании")
    }

    @Test
    fun photoConsentList() {
        // Маша's family answered; Петя's parent has not (one answer covers a family's children asked then).
        val families = sectionRows("athletes").filter { it.str("archived") != "true" }.mapNotNull { it.str("parent_id") }.distinct().size
        open("Согласие на съёмку").see("ответили 1 из $families", substring = true).reachText("Маша Петрова")
        rule.go("Не ответили", substring = true).reachText("Петя Петров").reachText("Вова Новиков")
    }

    @Test
    fun sickLeaveRestorations() {
        // The pending sick leave is Петя's: a week with two sessions of his group.
        synchronized(backend) {
            backend.update("certificates", "ct-sick", mapOf("athlete_id" to JsonPrimitive("a-petya"),
                "absent_from" to JsonPrimitive(poolDay().minusDays(7).toString()), "absent_to" to JsonPrimitive(poolDay().minusDays(3).toString())))
        }
        open("Восстановления по больничным").reachText("Выдано").reachText("Маша Петрова").reachText("Петя Петров")
        rule.until { backend.log.any { it == "GET certificates/sick-decisions" } }
        // Accepted with make-ups: one restoration per missed session, counted in «выдано».
        rule.reachText("примерно 2 тренировки", substring = true).go("Разобрать").go("Принять")
        rule.until { sectionRows("restorations").count { it.str("athlete_id") == "a-petya" && it.str("state") == "free" } == 2 }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.reachText("выдано 3")
    }

    @Test
    fun staffNotifications() {
        synchronized(backend) {
            backend.table("notifications") += obj(
                "id" to 9001, "user_id" to "u-admin", "category" to "payment", "title" to "Оплата по выписке",
                "body" to "Маша Петрова: 4800 ₽", "created_at" to "2026-01-01T09:00:00Z", "data" to mapOf("athlete_id" to "a-masha"),
            )
        }
        open("Уведомления").reachText("Оплата по выписке").go("Карточка ученика")
        rule.until { backend.log.any { it == "GET staff/athletes/a-masha" } }
    }
}

/** A small PNG picture. */
fun tinyPng(): ByteArray {
    val bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
    return java.io.ByteArrayOutputStream().also { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
