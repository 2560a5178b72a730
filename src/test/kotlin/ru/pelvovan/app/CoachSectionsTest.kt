/*
 * Drives the coach's screens end to end under Robolectric. Each test signs in as the seeded coach
 * and taps through one section by its visible Russian labels. It then checks the text the screen
 * shows, the rows the backend tables gained or changed, or the request paths in the backend's log.
 * Some tests add rows with += before signing in, so the screen loads them on first fetch. Backend
 * writes that follow a tap are polled with until rather than read at once. CoachFiles and
 * coachPickPhoto together answer the app's file-picker intent with a content URI whose MIME type,
 * name and bytes the app can read.
 */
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
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64

/** Files the system picker hands to the coach's screens (a content provider, so the MIME type is known). */
class CoachFiles : ContentProvider() {
    /**
     * Shared state: the provider instance Robolectric creates and the test helpers read and write
     * the same map. Entries are never removed, and putting a name twice keeps the last value.
     */
    companion object {
        /**
         * Must match both the authority passed to setupContentProvider and the host of the URIs
         * that coachPickPhoto builds.
         */
        const val AUTHORITY = "ru.pelvovan.app.coachfiles"
        val files = mutableMapOf<String, Pair<String, ByteArray>>()

        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
        )
    }
    /**
     * Returning true reports that the provider loaded; it needs no setup.
     */
    override fun onCreate() = true
    /**
     * Gives the stored MIME type, such as "image/png", or null for a name that was never
     * registered.
     */
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    /**
     * Ignores projection, selection and sort, and always returns one row whose DISPLAY_NAME is the
     * last path segment. An app reading the picked file's name therefore gets "me.png" for
     * .../me.png.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * A ParcelFileDescriptor needs a real file, so the bytes are copied into a temp file named
     * with prefix "coach" and the segment as suffix.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // getValue throws for a name not in files, and !! throws for a URI with no path segment;
        // the file must be registered first.
        val f = File.createTempFile("coach", uri.lastPathSegment).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
        // Opens read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    /**
     * Writes are refused: insert gives no URI, while delete and update report 0 rows touched.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Answers the file picker the screen just opened with a PNG photo [name]. */
fun PoolRule.coachPickPhoto(name: String) {
    Robolectric.setupContentProvider(CoachFiles::class.java, CoachFiles.AUTHORITY)
    // Registers the PNG under the name, so getType and openFile find it.
    CoachFiles.files[name] = "image/png" to CoachFiles.PNG
    val uri = Uri.parse("content://${CoachFiles.AUTHORITY}/$name")
    // Registers the same bytes with the shadow resolver for openInputStream on this exact URI.
    Shadows.shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(CoachFiles.PNG))
    val shadow = Shadows.shadowOf(activity)
    // Polls up to 5 s for the screen to launch its picker for a result; a tap that opens the
    // picker must come before this call.
    waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
    // Takes that recorded launch off the shadow's queue, so a later pick waits for a fresh launch.
    val started = shadow.nextStartedActivityForResult
    // Delivered on the UI thread because the result reaches the activity's result callbacks, which
    // update Compose state. The result is RESULT_OK with the URI as data, which is what the picker
    // returns for a chosen file.
    runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    // Lets the UI finish recomposing before the caller checks the screen.
    waitForIdle()
}

/** Goes back as the system back button does. */
fun PoolRule.coachBack(): PoolRule = apply {
    // The dispatcher runs the topmost enabled back callback; it must run on the UI thread.
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** The coach's sections: groups, signups, substitutions, journal, absences, photos, chats, profile, calendars, lanes. */
@RunWith(RobolectricTestRunner::class)
class CoachSectionsTest {
    /**
     * Launches a fresh MainActivity for each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the group list and taps the group's name text. It then waits for a seeded member to
     * appear, so callers start on a loaded group page.
     */
    private fun sharks(): PoolRule = rule.asCoach().tap("Мои группы").coachTapText("Акулы").see("Петров Петя")

    @Test
    fun myGroupsShowMembersAndChangeCapacity() {
        // The seeded group has 1 child enrolled and room for 12; the capacity label opens the edit
        // dialog.
        sharks().see("записано 1 из 12").tap("Наполняемость: 12")
        rule.type("Сколько детей помещается", "14").coachDialogTap("Сохранить").see("Наполняемость: 14")
        // Capacity is read back through str, so the stored value is compared as the text "14".
        assertEquals("14", backend.find("groups", "g-sharks").str("capacity"))
    }

    @Test
    fun myGroupsRemindAParentAboutPayment() {
        sharks().coachScrollTo("Напомнить родителю").tap("Напомнить родителю").coachDialogTap("Об оплате")
        // The reminder is written asynchronously, so it is polled for up to 20 s. The notification
        // is then checked without waiting, because it is expected to exist once the reminder does.
        rule.until(20_000) { backend.table("reminders").any { it.str("athlete_id") == "a-petya" && it.str("kind") == "payment" } }
        assertTrue(backend.table("notifications").any { it.str("user_id") == "u-client" && it.str("title") == "Напоминание об оплате" })
    }

    @Test
    fun myGroupsResetAParentsPassword() {
        sharks().coachScrollTo("Сбросить пароль").tap("Сбросить пароль").coachDialogTap("Сбросить").see("Временный пароль готов")
        // The screen must show the same temporary password the backend stored, and it must differ
        // from the seeded one.
        val password = backend.find("users", "u-client").str("password")!!
        rule.see(password)
        assertTrue(password != "client1")
    }

    @Test
    fun myGroupsMoveAChildAgainstAgeAfterAsking() {
        // The child picked here is moved into a group that does not fit their age, so the move
        // first asks for confirmation.
        rule.asCoach().tap("Мои группы").coachTapText("Дельфины").see("Петрова Маша").coachScrollTo("Перевести").tap("Перевести")
        rule.coachDialogTap("Акулы").coachDialogTap("Перевести").see("вопреки возрасту", substring = true)
        rule.coachDialogTap("Всё равно перевести")
        // Checks the groups field as JSON text. The child must now be in the target group and no
        // longer in the old one.
        rule.until(20_000) { backend.find("athletes", "a-masha")["groups"].toString().let { "g-sharks" in it && "g-dolphins" !in it } }
        rule.see("записано 1 из 10")
    }

    @Test
    fun addChildSendsACoachSignupRequest() {
        // The form warns that the coach's signup goes to the administrator for approval.
        rule.asCoach().tap("Добавить ребёнка").see("в свою группу — после согласования администратором")
        rule.type("Телефон", "9001112233").type("ФИО родителя", "Соколова Ирина").type("Фамилия", "Соколов").type("Имя", "Тимур")
        // Switches the date picker from its calendar to the text field, through the picker's
        // English content description.
        rule.tap("Дата рождения").onNode(hasContentDescription("Switch to text input mode")).performClick()
        // The text field takes digits in month-day-year order, so 04122017 means April 12, 2017,
        // which the form then shows as 12.04.2017.
        rule.type("Date", "04122017").coachDialogTap("Готово").see("12.04.2017")
        rule.tap("Дельфины")
        // A day cell is any node whose single text is one or two digits, such as "7" or "28".
        val day = SemanticsMatcher("a day of the start calendar") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.matches(Regex("\\d{1,2}")) == true
        }
        // Day cells become clickable only once the chosen group's schedule has loaded, so this
        // waits up to 20 s for one.
        rule.until(20_000) { rule.onAllNodes(day and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Picks the first enabled day, scrolling it into view before the click.
        rule.onAllNodes(day and hasClickAction() and isEnabled()).onFirst().apply { performScrollTo() }.performClick()
        rule.tap("Родитель согласен на обработку персональных данных").tap("Отправить администратору").see("Заявка отправлена")
        // single fails unless exactly one request came from a coach.
        val sent = backend.table("requests").single { it.str("source") == "coach" }
        assertEquals("g-dolphins", sent.str("group_id"))
        assertEquals("pending", sent.str("status"))
    }

    @Test
    fun substitutionOfferedToTheCoachIsAccepted() {
        // The seeded substitution offer appears on the day screen.
        rule.asCoach().tap("Сегодня").see("Ольга Иванова просит подменить").tap("Принять")
        rule.until(20_000) { backend.find("coach_substitutions", "sub-1").str("status") == "accepted" }
        // Once the offer is accepted, its card must leave the screen.
        rule.until(20_000) { !rule.shows("Ольга Иванова просит подменить") }
    }

    @Test
    fun declinedSubstitutionLeavesTheOfferer() {
        // The first tap opens a confirmation and the second, inside the dialog, confirms it.
        rule.asCoach().tap("Сегодня").tap("Отказаться").coachDialogTap("Отказаться")
        rule.until(20_000) { backend.find("coach_substitutions", "sub-1").str("status") == "declined" }
        // Declining writes a notification for the admin user.
        assertTrue(backend.table("notifications").any { it.str("user_id") == "u-admin" && it.str("title") == "Передача отклонена" })
    }

    @Test
    fun trainingIsHandedOverThenCancelledAndHidden() {
        rule.asCoach().tap("Передачи").see("Ольга Иванова отдаёт вам").coachScrollTo("Отдать").press("Отдать")
        // Waits for the dialog that lists colleagues, then picks one by a substring of its label.
        rule.until(20_000) { rule.onAllNodes(hasText("Ольга Иванова", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            .coachDialogTap("Ольга Иванова", substring = true)
        // Re-read on every call; it gives null while there is no such substitution, or if there is
        // more than one.
        fun mine() = backend.table("substitutions").singleOrNull { it.str("from_coach_id") == "u-coach" }
        // The handover goes pending, then canceled after Отменить, then hidden after Убрать; each
        // state is polled for.
        rule.until(20_000) { mine()?.str("status") == "pending" }
        rule.until(20_000) { rule.shows("Вы отдаёте: Ольга Иванова") }.press("Отменить")
        rule.until(20_000) { mine()?.str("status") == "canceled" }
        rule.until(20_000) { rule.shows("Убрать") }.press("Убрать")
        rule.until(20_000) { mine()?.str("hidden_from") == "true" }
    }

    @Test
    fun myRequestsShowAReturnedOneToFix() {
        // Seeded before sign-in, so the list fetched on opening already holds one returned request
        // with a note.
        backend.table("requests") += ru.pelvovan.backend.obj("id" to "cs-1", "kind" to "signup", "source" to "coach", "added_by_coach_id" to "u-coach", "status" to "returned",
            "phone" to "+79005556677", "parent_name" to "Орлова Нина", "child_last_name" to "Орлов", "child_first_name" to "Миша",
            "group_id" to "g-dolphins", "review_note" to "Нет даты рождения", "created_at" to "2026-12-01")
        // The summary counts 0 under review and 1 returned, and the note is quoted on the card.
        rule.asCoach().tap("Мои заявки").see("на проверке 0 · вернули 1", substring = true).see("Вернули: «Нет даты рождения»").press("Исправить")
        rule.see("Исправить заявку").see("Администратор вернул заявку: Нет даты рождения")
    }

    @Test
    fun journalShowsTheGroupsMonth() {
        // Each group switch must issue its own register fetch. The Dolphins group is loaded first,
        // and tapping the Sharks group fetches that group's register.
        rule.asCoach().tap("Журнал").until(20_000) { "GET groups/g-dolphins/register" in backend.log }
        rule.see("· Дельфины", substring = true).tap("Акулы").until(20_000) { "GET groups/g-sharks/register" in backend.log }
        rule.see("Петя П.")
    }

    @Test
    fun absenteeIsReportedToTheAdministrator() {
        // The absentee list names the seeded child who stopped coming.
        rule.asCoach().tap("Не ходят").see("Петя Петров", substring = true).tap("Сообщить администратору")
        rule.type("Что вы знаете сами — необязательно", "Мама писала — переезжают").coachDialogTap("Сообщить")
        rule.see("ждёт ответа", substring = true)
        // single fails unless exactly one report was filed.
        val report = backend.table("absence_reports").single()
        assertEquals("a-petya", report.str("athlete_id"))
        assertEquals("Мама писала — переезжают", report.str("note"))
    }

    @Test
    fun absenteeAnsweredWillAttendShowsTheAnswerAsCurrent() {
        // An approved report with outcome will_attend, together with a handled "quiet" entry,
        // makes the screen show the administrator's answer as current.
        backend.table("absence_reports") += obj("id" to "ab-1", "status" to "approved", "coach_id" to "u-coach", "athlete_id" to "a-petya",
            "outcome" to "will_attend", "answer" to "С понедельника придут", "reviewed_at" to "2026-12-01T10:00:00Z")
        backend.table("attention_handled") += obj("kind" to "quiet", "athlete_id" to "a-petya", "at" to "2026-12-01T10:00:00Z", "by" to "Ольга Иванова")
        rule.asCoach().tap("Не ходят").see("С понедельника придут", substring = true)
        assertTrue(rule.shows("Администратор, ", substring = true))
    }

    @Test
    fun photoSentToAGroupAndRevoked() {
        // The label appears more than once on the group page, and the lower one is tapped; the
        // dialog button then opens the picker.
        sharks().coachTapLast("Фото группе").coachDialogTap("Добавить фото или видео")
        // The picker must already be open when this is called, since coachPickPhoto waits for the
        // launch.
        rule.coachPickPhoto("bassein.png")
        // The preview mentions the photo, and the send button's label is matched by substring.
        rule.see("фото", substring = true).coachDialogTap("Отправить", substring = true)
        rule.until(20_000) { backend.table("media").any { it.str("group_id") == "g-sharks" } }
        // The Dolphins' photo sent earlier comes first; the Sharks' one is the second.
        rule.coachScrollTo("Наполняемость: 12").until(20_000) { rule.onAllNodes(hasText("Отозвать") and hasClickAction()).fetchSemanticsNodes().size == 2 }
            .onAllNodes(hasText("Отозвать") and hasClickAction()).onLast().performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        // Confirms the revoke in its dialog.
        rule.coachDialogTap("Отозвать")
        // Waits until no media row is left for the group.
        rule.until(20_000) { backend.table("media").none { it.str("group_id") == "g-sharks" } }
    }

    @Test
    fun chatsAnswerAParent() {
        // Opens the parent's thread and waits for the seeded message.
        rule.asCoach().tap("Чаты").tap("Родители учеников").tap("Маша Петрова").see("Маша завтра опоздает на 10 минут")
        // The send is polled for until the chat table gets a row.
        rule.type("Сообщение", "Хорошо, подождём").tap("Отправить").until(20_000) { backend.table("chat").isNotEmpty() }
        // single fails unless exactly one chat row exists; that row must point at the parent and
        // child of the thread.
        val answer = backend.table("chat").single()
        assertEquals("u-client", answer.str("client_id"))
        assertEquals("a-masha", answer.str("athlete_id"))
    }

    @Test
    fun chatsHandAParentsQuestionToSupport() {
        rule.asCoach().tap("Чаты").tap("Родители учеников").tap("Маша Петрова").see("Маша завтра опоздает на 10 минут")
        // Handing over copies the parent's message body into support_messages.
        rule.tap("В поддержку").coachDialogTap("Передать").see("Передано в поддержку")
        assertTrue(backend.table("support_messages").any { it.str("client_id") == "u-client" && it.str("body") == "Маша завтра опоздает на 10 минут" })
    }

    @Test
    fun chatsWithTheAdministrationAndAColleague() {
        rule.asCoach().tap("Чаты").tap("Администратор").see("Завтра задержусь на десять минут")
        rule.type("Сообщение", "Буду к 17:10").tap("Отправить").see("Буду к 17:10")
        // Polls until two staff-chat rows carry this coach's id, the one just sent among them.
        rule.until(20_000) { backend.table("chat_staff_messages").count { it.str("coach_id") == "u-coach" } == 2 }
        // Goes back to the chat list and opens the colleague's thread.
        rule.coachBack().tap("Тренеры").tap("Ольга Иванова").see("Игорь, подменишь в субботу?")
        rule.type("Сообщение", "Да, подменю").tap("Отправить").see("Да, подменю")
        // The colleague's messages are addressed to the user id u-admin.
        rule.until(20_000) { backend.table("coach_peer_messages").any { it.str("to_id") == "u-admin" && it.str("body") == "Да, подменю" } }
    }

    @Test
    fun profileQuestionnaireWithPhotoAndMaxLink() {
        // The seeded questionnaire is already awaiting approval.
        rule.asCoach().tap("Анкета").see("На согласовании у администратора", substring = true)
        rule.tap("Выбрать из галереи").coachPickPhoto("me.png")
        // The upload is done once the backend has logged a file POST and the uploading label has
        // gone.
        rule.until(20_000) { "POST files" in backend.log && !rule.shows("Загружаем фото…") }
        rule.type("Девиз", "Вода любит смелых и терпеливых").tap("Отправить на согласование").coachDialogTap("Отправить")
        // Checks the whole request object as text, so the motto only has to appear somewhere in
        // it.
        rule.until(20_000) { backend.find("pool_coach_requests", "cr-smirnov").toString().contains("терпеливых") }
        assertTrue(backend.find("pool_coach_requests", "cr-smirnov").toString().contains("photo_attachment_id"))
        // The sending reloads the form (a link typed before that would be wiped); its toast, if still there, lies over the button.
        rule.quiet()
        // The toast is dismissed only if it is still showing.
        if (rule.shows("Анкета отправлена", substring = true)) rule.dismiss("Анкета отправлена")
        // The profile link is typed after the reload, so it is not wiped.
        rule.type("Ссылка на профиль в MAX", "https://max.ru/u/smirnov").tap("Сохранить ссылку")
        rule.see("Кнопка «Написать в Max» на сайте открывает этот профиль.")
    }

    @Test
    fun calendarLinkAndBusyCalendarSync() {
        // The integration page shows the coach's own calendar link, which contains "calendar/".
        rule.asCoach().tap("Интеграция с другим календарём").see("calendar/", substring = true)
        rule.type("Ссылка из другого календаря", "https://calendar.example/ical/coach.ics").tap("Подключить")
        // After refreshing, the imported calendar reports it is connected with 0 events.
        rule.see("calendar.example", substring = true).tap("Обновить").see("подключён · событий 0", substring = true)
        // single fails unless exactly one busy-calendar row exists.
        assertEquals("ok", backend.table("coach_busy").single().str("status"))
    }

    @Test
    fun personalTrainingsConnectZabota() {
        rule.asCoach().tap("Интеграция с другим календарём").coachScrollTo("Ключ «Заботы»")
        // Two Подключить buttons share the page; the partner key's button is the lower one.
        rule.type("Ключ «Заботы»", "zabota-key-123").coachTapLast("Подключить")
        rule.see("«Забота» подключена", substring = true)
        assertEquals("zabota-key-123", backend.table("coach_personal").single().str("partner_key"))
    }

    @Test
    fun personalTrainingsConfirmARequestEditAndAddManualOnes() {
        // A stored partner key makes the personal trainings section show bookings.
        backend.table("coach_personal") += ru.pelvovan.backend.obj("id" to "u-coach", "partner_key" to "zabota-key-123")
        rule.asCoach().tap("Персональные тренировки").see("подтвердить до", substring = true).tap("Подтвердить").dismiss("Запись подтверждена")
        rule.tap("Изменить").type("Клиент", "Лисина Вера Павловна").coachDialogTap("Сохранить").dismiss("Запись изменена")
        // A manual booking starting at 18:30 is stored ending at 19:30, one hour later, as the
        // last assertion checks.
        rule.act("Добавить запись").type("Начало", "18:30").type("Клиент", "Орлова Нина").coachDialogTap("Сохранить").dismiss("Запись добавлена")
        rule.find("Кузнецов Олег").find("проведено", substring = true)
        // z-2 is the booking that was confirmed, so it no longer needs confirmation.
        assertEquals("false", backend.find("coach_personal_bookings", "z-2").str("needs_confirmation"))
        assertEquals("Лисина Вера Павловна", backend.find("coach_personal_bookings", "m-1").str("client_name"))
        assertEquals("19:30", backend.table("coach_personal_bookings").single { it.str("client_name") == "Орлова Нина" }.str("end"))
    }

    @Test
    fun poolLanesShowTheDaysTrainings() {
        // A lane the coach booked for today.
        val today = poolDay().toString()
        // The date is today's pool day, so the booking falls on the day the lane screen shows.
        backend.table("lane_bookings") += ru.pelvovan.backend.obj("id" to "lb-0", "title" to "Тренировка сборной", "date" to today, "until" to "",
            "slots" to listOf(ru.pelvovan.backend.obj("start" to "07:00", "end" to "08:00")), "group_ids" to emptyList<String>(),
            "athlete_ids" to emptyList<String>(), "created_by" to "u-coach")
        // The day row links to the booking through booking_id and puts it on lane 3 for the same
        // hour.
        backend.table("lane_days") += ru.pelvovan.backend.obj("id" to "ld-0", "booking_id" to "lb-0", "date" to today, "start_time" to "07:00", "end_time" to "08:00", "lanes" to listOf(3))
        rule.asCoach().tap("Расписание чаши").coachScrollTo("Дельфины").see("Дельфины")
        rule.coachScrollTo("07:00–08:00 · Тренировка сборной").see("07:00–08:00 · Тренировка сборной")
        // The log is read while holding the backend's lock.
        assertTrue(synchronized(backend) { backend.log.any { it == "GET dashboard/pool-lanes" } })
    }

    @Test
    fun eventFeeTakenOnTheRosterAndReturned() {
        // The seeded event signup starts with its fee unpaid.
        rule.asCoach().tap("Сегодня").tap("Открыть ведомость").see("«Эстафета»: взнос не сдан").tap("Взнос получен")
        // Paying 1000 leaves 500 in change, so the fee is 500 ₽.
        rule.type("Сколько дали, ₽", "1000").see("Сдача: 500 ₽").coachDialogTap("Отметить")
        rule.see("«Эстафета»: взнос получен · 500 ₽", substring = true)
        // The payment is recorded as taken by the coach.
        assertEquals("coach", backend.find("coach_event_signups", "es-masha").str("paid_by_role"))
        // Returning the fee puts the roster back to "not paid".
        rule.tap("Вернуть взнос").coachDialogTap("Вернуть", substring = true).see("«Эстафета»: взнос не сдан")
    }

    @Test
    fun movingIntoAFullGroupIsRefused() {
        // The Sharks group already has 1 child, so a capacity of 1 leaves no room.
        backend.update("groups", "g-sharks", mapOf("capacity" to kotlinx.serialization.json.JsonPrimitive(1)))
        rule.asCoach().tap("Мои группы").coachTapText("Дельфины").coachScrollTo("Перевести").tap("Перевести")
        rule.coachDialogTap("Акулы").coachDialogTap("Перевести").see("нет свободных мест", substring = true)
        // The refused move leaves the child in the Dolphins group.
        assertTrue(backend.find("athletes", "a-masha")["groups"].toString().contains("g-dolphins"))
    }

    @Test
    fun signupForAKnownParentPhoneShowsTheFamily() {
        rule.asCoach().tap("Добавить ребёнка")
        // Typing the seeded parent's phone makes the form show that parent's family.
        rule.type("Телефон", "9000000001").see("Этот номер уже у родителя", substring = true)
    }
}
