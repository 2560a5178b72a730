package ru.pelvovan.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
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
import org.robolectric.annotation.Config
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import java.io.File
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
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = File.createTempFile("pick", uri.lastPathSegment).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The pool's today, as the app reckons it. */
fun poolDay(): LocalDate = LocalDate.now(ZoneId.of("Asia/Tomsk"))

/** Answers the system file picker the screen just opened with [name]. */
fun PoolRule.pickInPicker(name: String, mime: String, bytes: ByteArray) {
    SectionFiles.files[name] = mime to bytes
    val shadow = Shadows.shadowOf(activity)
    waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
    val started = shadow.nextStartedActivityForResult
    runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(SectionFiles.uri(name))) }
    waitForIdle()
}

/** Taps a grid cell without text: the one in the row of [rowText] and the column of [colText]. */
fun PoolRule.tapCell(rowText: String, colText: String): PoolRule = apply {
    see(rowText).see(colText)
    val y = onAllNodes(hasText(rowText), true).fetchSemanticsNodes().first().boundsInRoot.center.y
    val x = onAllNodes(hasText(colText), true).fetchSemanticsNodes().first().boundsInRoot.center.x
    onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(x, y)) }
    waitForIdle()
}

/** Taps the last clickable with [text]: the one in a dialog over the screen. */
fun PoolRule.tapInDialog(text: String): PoolRule = apply {
    see(text)
    onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    waitForIdle()
}

/** Waits until [check] holds on the stand-in's state. */
fun PoolRule.waitState(timeout: Long = 10_000, check: () -> Boolean) = waitUntil(timeout) { runCatching(check).getOrDefault(false) }

fun sectionRows(name: String): List<JsonObject> = synchronized(backend) { backend.table(name).toList() }

/** Admin sections (issue 8), one test per job, as admin 9000000003 through the real screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class SectionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun files() {
        Robolectric.setupContentProvider(SectionFiles::class.java, SectionFiles.AUTHORITY)
    }

    private fun open(section: String) = rule.signIn("9000000003", "admin1").tap(section)

    private val thisMonth get() = poolDay().withDayOfMonth(1).toString()
    private val monthLabel get() = listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")[poolDay().monthValue - 1] +
        " " + poolDay().year.toString().takeLast(2)

    @Test
    fun payments() {
        open("Оплаты").see("ОПЛАТЫ ПО МЕСЯЦАМ")
        // Mark the month paid in cash, then take the mark off.
        rule.tapCell("Маша Петрова", monthLabel).see("Наличные").tap("Наличные")
        rule.waitState { sectionRows("payments").any { it.str("athlete_id") == "a-masha" && it.str("month") == thisMonth && it.str("method") == "cash" } }
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("оплачено"), true).fetchSemanticsNodes().isNotEmpty() }
        rule.tapCell("Маша Петрова", monthLabel).see("Убрать оплату за", substring = true).tapInDialog("Убрать")
        rule.waitState { sectionRows("payments").none { it.str("athlete_id") == "a-masha" } }
        // A bank statement: one line names Петя, the other nobody.
        rule.tap("Выбрать файл")
        rule.pickInPicker("statement.csv", "text/csv", "${poolDay()};6000;Оплата за Петров Петя\n${poolDay()};1200;Перевод от Иванова\n".encodeToByteArray())
        rule.see("проведено 1").see("не опознано 1")
        rule.waitState { sectionRows("payments").any { it.str("athlete_id") == "a-petya" && it.str("source") == "statement" } }
        // The seeded unknown payment goes to Маша; the payer is not her family, so the desk confirms.
        rule.see("НЕОПОЗНАННЫЕ ПЛАТЕЖИ · 2").tap("Привязать к ребёнку").see("Чей это платёж?")
        rule.tapInDialog("Маша Петрова").tapInDialog("Записать оплату").see("Проверьте плательщика").tap("Да, записать")
        rule.waitState { sectionRows("unmatched").first { it.str("id") == "um-1" }.str("state") == "assigned" }
        // Remind the debtors and set the prices.
        rule.tap("Напомнить сейчас", substring = true).tapInDialog("Напомнить").see("Напомнили:", substring = true)
        rule.waitState { sectionRows("notifications").any { it.str("user_id") == "u-new" && it.str("title") == "Напоминание об оплате" } }
        rule.type("За первого ребёнка", "5000").type("За второго и следующих", "4500").tap("Сохранить цены")
        rule.waitState { sectionRows("sec_plans").single().str("price") == "5000" }
    }

    @Test
    fun paymentOverTheReceiptGoesAhead() {
        // Маша's last month is paid; her receipt for this month is 4800; 6000 came, the 1200 over goes to the next months.
        val prev = sectionRows("client_receipts").first { it.str("id") == "rc-masha-prev" }.str("period")!!.take(7) + "-01"
        synchronized(backend) { backend.insert("payments", obj("athlete_id" to "a-masha", "month" to prev, "amount" to 4800, "method" to "cash")) }
        open("Оплаты").see("ОПЛАТЫ ПО МЕСЯЦАМ")
        rule.tapCell("Маша Петрова", monthLabel).type("Получено, ₽", "6000")
        rule.see("Больше квитанции на", substring = true).tap("Вперёд — в счёт следующих месяцев").tap("Наличные")
        rule.waitState { sectionRows("overpay").any { it.str("athlete_id") == "a-masha" && it.str("kind") == "balance" && it.str("amount")?.toDouble() == 1200.0 } }
        rule.see("вперёд", substring = true)
    }

    @Test
    fun receipts() {
        open("Квитанции").see("выставлено", substring = true)
        // Вова has no receipt for the month yet: issue it.
        val vova = sectionRows("athletes").first { it.str("id") == "a-vova" }
        rule.see("Вова Новиков")
        rule.onAllNodes(hasText("Выставить") and hasClickAction()).onFirst().performClick()
        rule.tapInDialog("Выставить")
        rule.waitState { sectionRows("receipts").any { it.str("athlete_id") == vova.str("id") } }
        // Its amount: 3000 by agreement.
        rule.see("Отправить ещё раз")
        rule.onAllNodes(hasText("Изменить сумму") and hasClickAction()).onLast().performClick()
        rule.type("Рублей", "3000").tapInDialog("Поставить")
        rule.waitState { sectionRows("receipts").any { it.str("athlete_id") == "a-vova" && it.str("amount") == "3000" } }
        // Pause the schedule, then print the pack of the month.
        rule.tap("Приостановить").see("Выставление квитанций приостановлено")
        rule.waitState { sectionRows("receipts_auto").lastOrNull()?.str("enabled") == "false" }
        rule.tap("Сформировать пачкой", substring = true).tap("Все за месяц", substring = true)
        rule.see("Это документ, а не фотография", substring = true)
        rule.waitState { sectionRows("receipts").all { it.str("printed_at") != null } }
    }

    private fun sessionToday() {
        // The seeded training of the Dolphins falls on the pool's today.
        synchronized(backend) { backend.update("sessions", "ses-d-0", mapOf("date" to JsonPrimitive(poolDay().toString()))) }
    }

    @Test
    fun trainingsOfADay() {
        sessionToday()
        open("Тренировки").tap("Дельфины").see("Маша Петрова").see("Вова Новиков")
        // Mark Маша, comment on her, give her a medal.
        rule.tap("Был")
        rule.waitState { sectionRows("marks").any { it.str("athlete_id") == "a-masha" && it.str("status") == "attended" } }
        rule.tap("+ комментарий").type("Что сказать родителю", "Отлично плыла на спине").tapInDialog("Сохранить")
        rule.waitState { sectionRows("marks").any { it.str("coach_comment") == "Отлично плыла на спине" } }
        rule.tap("Медаль").see("Награда выдана")
        rule.waitState { sectionRows("awards").any { it.str("athlete_id") == "a-masha" && it.str("session_id") == "ses-d-0" } }
        // Announce to the group, cancel, restore, move to tomorrow.
        rule.tap("Объявление группе").type("Например: приносить шапочки", "Приносите шапочки").tap("Отправить всем родителям")
        rule.waitState { sectionRows("announcements").any { it.str("text") == "Приносите шапочки" } }
        rule.tap("Отменить тренировку").type("Причина — её увидят родители", "Бассейн на ремонте").tapInDialog("Отменить тренировку")
        rule.waitState { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "canceled" }
        rule.tap("Вернуть в расписание")
        rule.waitState { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "planned" }
        val tomorrow = poolDay().plusDays(1).toString()
        rule.tap("Перенести").type("Дата", tomorrow).tapInDialog("Перенести")
        rule.waitState { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("date") == tomorrow }
    }

    @Test
    fun poolWeekShowsTheDaysChanges() {
        sessionToday()
        synchronized(backend) {
            backend.update("sessions", "ses-d-0", mapOf("status" to JsonPrimitive("canceled"), "cancel_reason" to JsonPrimitive("Ремонт")))
        }
        open("Тренировки").see("ДОРОЖКИ НА", substring = true)
        rule.see("ИЗМЕНЕНИЯ ДНЯ · 1").see("отменена")
        rule.waitState { backend.log.any { it == "GET dashboard/pool-schedule/week" } }
    }

    @Test
    fun poolScheduleGrid() {
        // Акулы lost their coach.
        synchronized(backend) { backend.update("groups", "g-sharks", mapOf("coach_id" to JsonNull, "coach_name" to JsonNull)) }
        open("Расписание чаши").see("Без тренера: 1 — Акулы")
        // Put Дельфины into Monday 08:00, lane 3.
        rule.tap("пн").tapCell("08:00", "дор. 3").see("Какая группа встанет в эту воду")
        rule.tapInDialog("Дельфины").tapInDialog("Поставить").see("Поставлено", substring = true)
        rule.waitState { sectionRows("groups").first { it.str("id") == "g-dolphins" }.let { g -> (g["slots"] as JsonArray).size == 3 } }
        // Give Акулы (Monday 18:00, lane 2) a coach.
        rule.tapCell("17:45", "дор. 2").see("тренер не назначен").tap("Игорь Смирнов")
        rule.waitState { sectionRows("groups").first { it.str("id") == "g-sharks" }.str("coach_id") == "u-coach" }
        rule.see("Смирнов")
        rule.tap("Выгрузить PDF").see("Это документ, а не фотография", substring = true)
    }

    @Test
    fun callsToMake() {
        open("На обзвон").see("Петя Петров").see("Вова Новиков")
        rule.tap("Написать всем").see("Получателей:", substring = true)
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Ждём на тренировках!")
        rule.tapInDialog("Отправить")
        rule.see("Отправлено:", substring = true)
        rule.waitState { sectionRows("notifications").count { it.str("body") == "Ждём на тренировках!" } == 2 }
        rule.tap("Разобрано · 2").tapInDialog("Разобрано").see("Все оплатили. Так держать.")
        rule.waitState { sectionRows("attention_handled").count { it.str("kind") == "overdue" } == 2 }
    }

    @Test
    fun events() {
        open("Мероприятия").tap("Мероприятие").see("Новое мероприятие")
        rule.type("Название", "Весенний заплыв")
        // The cover image is picked from the phone.
        rule.tap("Загрузить картинку")
        rule.pickInPicker("cover.png", "image/png", tinyPng())
        rule.see("Заменить картинку").tapInDialog("Создать").see("Весенний заплыв")
        rule.waitState { sectionRows("events").single { it.str("title") == "Весенний заплыв" }.str("cover_id") != null }
        // Edit it, sign Петя up, mark him paid, open the receipts.
        rule.tap("Весенний заплыв").tap("Заменить файл").type("Название", "Весенний заплыв на кубок").tapInDialog("Сохранить")
        rule.waitState { sectionRows("events").any { it.str("title") == "Весенний заплыв на кубок" && it.str("cover_id") != null } }
        rule.tap("+ Добавить участника").tapInDialog("Петров Петя")
        rule.waitState { sectionRows("event_signups").any { it.str("athlete_id") == "a-petya" } }
        rule.tap("Оплатил")
        rule.waitState { sectionRows("event_signups").single { it.str("athlete_id") == "a-petya" }.str("paid_at") != null }
        rule.tap("Квитанция").see("Это документ, а не фотография", substring = true)
    }

    @Test
    fun hallOfFame() {
        synchronized(backend) { backend.insert("marks", obj("session_id" to "ses-d-0", "athlete_id" to "a-masha", "status" to "attended")) }
        open("Зал славы").see("Самый преданный пловец")
        // A new nomination picked by hand.
        rule.tap("+ номинация").type("Название", "Лучший ныряльщик").tapInDialog("Вручную").tapInDialog("Сохранить")
        rule.waitState { sectionRows("hall_nominations").any { it.str("title") == "Лучший ныряльщик" && it.str("rule") == "manual" } }
        // Маша leads by attendance: give her the title, then the season's CSV.
        rule.tap("Кандидаты").see("посещений: 1", substring = true).tap("Присвоить")
        rule.waitState { sectionRows("hall").any { it.str("athlete_id") == "a-masha" && it.str("title") == "Самый преданный пловец" } }
        rule.see("«Самый преданный пловец» присуждено: Маша Петрова")
        rule.tap("Итоги сезона в CSV").see("Это документ, а не фотография", substring = true)
    }

    @Test
    fun monthRegister() {
        sessionToday()
        synchronized(backend) { backend.insert("marks", obj("session_id" to "ses-d-0", "athlete_id" to "a-masha", "status" to "attended", "kind" to "group")) }
        open("Ведомость за месяц").tap("Дельфины").see("Маша Петрова").see("Вова Новиков")
        rule.waitState { backend.log.any { it == "GET groups/g-dolphins/register" } }
    }

    @Test
    fun actionJournalWithUndo() {
        sessionToday()
        open("Тренировки").tap("Дельфины").tap("Отменить тренировку")
            .type("Причина — её увидят родители", "Соревнования").tapInDialog("Отменить тренировку")
        rule.waitState { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "canceled" }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Журнал действий").see("Отмена тренировки «Дельфины»").tap("Отменить").tapInDialog("Отменить")
        rule.waitState { sectionRows("sessions").first { it.str("id") == "ses-d-0" }.str("status") == "planned" }
        rule.see("Тренировка снова в расписании")
    }

    @Test
    fun photoConsentList() {
        open("Согласие на съёмку").see("ответили 1 из 2 семьи").see("Маша Петрова")
        rule.tap("Не ответили · 2").see("Петя Петров").see("Вова Новиков")
    }

    @Test
    fun sickLeaveRestorations() {
        open("Восстановления по больничным").see("Выдано").see("Маша Петрова").see("Петя Петров")
        rule.waitState { backend.log.any { it == "GET certificates/sick-decisions" } }
    }

    @Test
    fun staffNotifications() {
        synchronized(backend) {
            backend.table("notifications") += obj(
                "id" to 9001, "user_id" to "u-admin", "category" to "payment", "title" to "Оплата по выписке",
                "body" to "Маша Петрова: 4800 ₽", "created_at" to "2026-01-01T09:00:00Z", "data" to mapOf("athlete_id" to "a-masha"),
            )
        }
        open("Уведомления").see("Оплата по выписке").tap("Карточка ученика")
        rule.waitState { backend.log.any { it == "GET staff/athletes/a-masha" } }
    }
}

/** A small PNG picture. */
fun tinyPng(): ByteArray {
    val bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
    return java.io.ByteArrayOutputStream().also { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
