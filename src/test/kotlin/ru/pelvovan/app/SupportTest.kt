package ru.pelvovan.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.pelvovan.app.ui.accountant.ACCOUNTANT_OFFICE_URL
import ru.pelvovan.backend.str
import java.io.File

/** Support inbox and threads, the accountant's office, staff search. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Signs in as the support user, opens the inbox, scrolls to the thread listed as "Маша, Петя"
     * and waits for its question to show. It returns the rule so that the caller can chain the
     * next tap.
     */
    private fun supportThreadOfAnna(): PoolRule {
        rule.signIn("9000000005", "support1").tap("Техподдержка")
        scrollTo("Маша, Петя")
        return rule.tap("Маша, Петя").see("Не открывается расписание Маши")
    }

    private fun messages(clientId: String) = backend.table("support_messages").filter { it.str("client_id") == clientId }

    /** Taps the last node with [text]: the dialog's button above the screen's own. */
    private fun tapLast(text: String) {
        rule.see(text)
        rule.onAllNodes(hasText(text)).onLast().performClick()
        rule.waitForIdle()
    }

    /** Scrolls the list until [text] is composed (waits for it to load). */
    private fun scrollTo(text: String) {
        try {
            // performScrollToNode throws while the list has not loaded the item yet. runCatching
            // turns each failed try into false, so waitUntil keeps retrying for up to ten seconds.
            rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
        } catch (e: Throwable) {
            // The rethrown failure carries what the screen shows and the last four requests the
            // backend got, so a missing row can be told apart from a missing load.
            throw AssertionError("«$text» not in the list: ${rule.screenTexts()} ${backend.log.takeLast(4)}", e)
        }
    }

    private fun search(phone: String, password: String, q: String) {
        rule.signIn(phone, password).tap("Поиск")
        // onNode needs exactly one match, so this relies on the search screen having a single text
        // field.
        rule.onNode(hasSetTextAction()).performTextReplacement(q)
    }

    /**
     * Sends back through the activity's dispatcher on the UI thread, as the system back button
     * would.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun replyWithAFileAnswersTheWaitingThread() {
        rule.signIn("9000000005", "support1").tap("Техподдержка").see("1 разговор ждёт ответа")
        scrollTo("Маша, Петя")
        rule.tap("Маша, Петя").see("Не открывается расписание Маши")
        rule.onNodeWithContentDescription("Приложить фото").performClick()
        val file = File(rule.activity.cacheDir, "screen.txt").apply { writeText("скриншот") }
        // The attach tap started a picker for a result, and Robolectric records that start.
        // receiveResult answers it with RESULT_OK and the file's URI, as if the file had been
        // picked.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.see("Приложено: screen.txt")
        rule.type("Ответ семье…", "Обновите приложение")
        rule.onNodeWithContentDescription("Ответить").performClick()
        // The reply is sent on the backend's threads, so this polls until the newest message of
        // u-client comes from staff. The lock keeps the table from changing during the read.
        rule.waitUntil(5_000) { rule.waitForIdle(); synchronized(backend) { messages("u-client").last().str("from_staff") == "true" } }
        val reply = messages("u-client").last()
        assertEquals("Обновите приложение", reply.str("body"))
        val stored = backend.find("files", reply.str("attachment_id")!!)
        // The files table stores the attachment as Base64, and decoding it must give back the text
        // written to screen.txt.
        assertEquals("скриншот", String(java.util.Base64.getDecoder().decode(stored.str("data"))))
        back()
        rule.see("все ответы даны")
    }

    @Test
    fun takingInWorkSetsTheThreadStatus() {
        supportThreadOfAnna().tap("Взять в работу").see("Обращение взято в работу")
        val status = backend.find("support_status", "u-client")
        assertEquals("working", status.str("status"))
        assertEquals("Лебедева Мария", status.str("taken_by_name"))
    }

    @Test
    fun forwardingMovesTheQuestionToTheAdminChats() {
        supportThreadOfAnna().tap("Передать администратору")
        // tapLast presses the confirming dialog's "Передать" rather than the screen's button with
        // the same text.
        tapLast("Передать")
        rule.see("Передано администратору", substring = true)
        assertTrue(backend.table("chat_messages").any { it.str("client_id") == "u-client" && it.str("body") == "Не открывается расписание Маши" })
        // Forwarding also closes the support thread, so its status reads done.
        assertEquals("done", backend.find("support_status", "u-client").str("status"))
    }

    @Test
    fun writingFirstToAnAdminStartsTheirThread() {
        rule.signIn("9000000005", "support1").tap("Техподдержка").tap("Администратору").tap("Иванова Ольга")
        rule.see("Переписки не было").type("Ответ администратору…", "Проверьте кабинет")
        rule.onNodeWithContentDescription("Ответить").performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); synchronized(backend) { messages("u-admin").isNotEmpty() } }
        assertEquals("Проверьте кабинет", messages("u-admin").single().str("body"))
    }

    @Test
    fun broadcastToAllCoachesReachesEachCoach() {
        rule.signIn("9000000005", "support1").tap("Техподдержка").tap("Всем тренерам").see("Получат: 2 чел.")
        rule.type("Например: завтра с 22:00 обновление приложения", "Завтра обновление").tap("Отправить").see("Отправлено: 2 чел.")
        // single() holds only because u-admin had no support messages before the broadcast. For
        // u-coach the broadcast is the last row.
        assertEquals("Завтра обновление", messages("u-admin").single().str("body"))
        assertEquals("Завтра обновление", messages("u-coach").last().str("body"))
    }

    @Test
    fun accountantOfficeOpensTheWebOffice() {
        rule.signIn("9000000006", "accountant1").tap("Бухгалтерия").tap("Открыть кабинет")
        // Opening the office starts an ACTION_VIEW activity. Robolectric's shadow records it
        // instead of launching anything, so its action and URL can be checked.
        val started = shadowOf(ApplicationProvider.getApplicationContext<App>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(ACCOUNTANT_OFFICE_URL, started.dataString)
    }

    @Test
    fun searchAsksWhichPersonAndRefinesToOne() {
        search("9000000003", "admin1", "Петров")
        rule.see("Про кого вы?").tap("Петрова Маша").see("ПОХОЖЕ, ВЫ О: РЕБЁНОК")
        assertTrue(rule.shows("← Назад к списку"))
        assertTrue(rule.shows("Родитель"))
    }

    @Test
    fun moreResultsShowTheWholeGroup() {
        search("9000000003", "admin1", "900000")
        // The staff come last: their "Показать ещё" is the lowest one.
        scrollTo("Орлов Павел")
        rule.onAllNodes(hasText("Показать ещё") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        scrollTo("Морозова Светлана")
        rule.see("Морозова Светлана")
    }

    @Test
    fun answerCardResetsThePassword() {
        search("9000000003", "admin1", "Петрова Анна")
        rule.see("ПОХОЖЕ, ВЫ О: РОДИТЕЛЬ").tap("Сбросить пароль")
        tapLast("Сбросить пароль")
        rule.see("Временный пароль готов")
        // The reset writes a new password into the users row. The test checks that it differs from
        // the seeded "client1" and that the screen shows it.
        val password = backend.find("users", "u-client").str("password")!!
        assertTrue(password != "client1" && rule.shows(password))
    }

    @Test
    fun hitActionChangesTheLoginPhone() {
        search("9000000003", "admin1", "Петрова Анна")
        rule.tap("Сменить номер для входа").type("10 цифр без +7", "9001112233")
        tapLast("Сменить")
        rule.see("Номер для входа изменён", substring = true)
        // The ten digits typed are stored with the +7 prefix, so 9001112233 becomes +79001112233.
        assertEquals("+79001112233", backend.find("users", "u-client").str("phone"))
    }

    @Test
    fun loginPhoneOfAnotherPersonIsRefused() {
        search("9000000003", "admin1", "Петрова Анна")
        rule.tap("Сменить номер для входа").type("10 цифр без +7", "9000000002")
        tapLast("Сменить")
        rule.see("Этот номер уже у другого человека: Смирнов Игорь")
        // The number 9000000002 already belongs to another user, so the change is refused and the
        // seeded phone stays as it was.
        assertEquals("+79000000001", backend.find("users", "u-client").str("phone"))
    }

    @Test
    fun supportSearchHitOpensThePersonsThread() {
        search("9000000005", "support1", "Петрова")
        scrollTo("ПЕРЕПИСКА")
        // Scrolling to the ПЕРЕПИСКА section brings its hit into composition. onLast then picks
        // that hit over the earlier node with the same name.
        rule.onAllNodes(hasText("Петрова Анна")).onLast().performClick()
        rule.see("Не открывается расписание Маши")
    }

    @Test
    fun coachSearchFindsOwnPupilAndOpensTheGroup() {
        search("9000000002", "coach1", "Маша")
        rule.tap("Петрова Маша").see("Новиков Вова")
    }

    @Test
    fun coachSearchFindsPupilsParentAndOpensTheGroup() {
        search("9000000002", "coach1", "Анна Петрова")
        rule.tap("Петрова Анна").see("Новиков Вова")
    }

    @Test
    fun editorSearchFindsAnArticle() {
        search("9000000007", "editor1", "разминка")
        rule.tap("Зачем нужна разминка").see("Как научить ребёнка дышать в воде")
    }

    @Test
    fun accountantSearchForPaymentsOpensTheOfficePage() {
        search("9000000006", "accountant1", "оплаты")
        rule.tap("Оплаты")
        val started = shadowOf(ApplicationProvider.getApplicationContext<App>()).nextStartedActivity
        // The payments hit opens the office URL at its #money anchor.
        assertTrue(started.dataString!!.endsWith("#money"))
    }
}
