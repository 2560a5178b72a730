/*
 * Robolectric UI tests that drive MainActivity as an administrator and then check the `backend`
 * object's tables and request log. Every test signs in through `admin()`, either directly or
 * through `openCard`. Screens are driven by visible labels using chained PoolRule calls, and the
 * tests wait with `until` wherever the backend is written asynchronously. Local helpers add typing
 * into the last text field, waiting for a text to disappear, and a system back press. The tests
 * rely on records such as athletes a-vova, a-masha and a-vova2, user u-new and group g-dolphins
 * being present in the backend.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The administrator's jobs: clients, card, new client, subscriptions, groups, inbox, documents, reminders. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Launches MainActivity for each test; every PoolRule call below acts on this activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Signs in with the administrator account's phone and password. The returned rule is chained
     * by each test.
     */
    private fun admin() = rule.signIn("9000000003", "admin1")

    /** Types into the last text field on screen (a dialog's field without a label). */
    private fun PoolRule.typeLast(text: String): PoolRule = apply {
        // Waiting for idle first lets a dialog that just opened compose its field before the
        // lookup.
        waitForIdle()
        // `onLast` takes the last node that accepts text, so when several fields exist, the
        // dialog's field must come last in the semantics tree.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
    }

    /** Waits until [text] has left the screen. */
    private fun PoolRule.gone(text: String): PoolRule = apply {
        // The `true` argument searches the unmerged tree, so text inside merged nodes also counts.
        // The wait fails the test after 10 seconds if the text is still shown.
        waitUntil(10_000) { onAllNodes(hasText(text), true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The back press runs on the UI thread, then waits for idle, so the next lookup sees the
     * screen that back returned to.
     */
    private fun PoolRule.back(): PoolRule = apply { runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }; waitForIdle() }

    /**
     * Reads the current record from the test backend; a null result makes the `str` checks below
     * fail.
     */
    private fun athlete(id: String) = backend.find("athletes", id)

    private fun openCard(search: String, name: String) {
        // Taps the search result by substring because the row text is longer than the name. The
        // card counts as open once the sale button appears.
        admin().tap("Клиенты").type("Фамилия, телефон или № ребёнка", search).tap(name, substring = true).see("Продать абонемент")
    }

    @Test
    fun clientIsFoundEditedArchivedRestoredAndExported() {
        // Edits the name, archives, restores and exports one client, checking the backend after
        // each step.
        openCard("Новиков", "Новиков Вова")
        rule.find("Изменить").tap("Изменить").type("Фамилия, имя, отчество", "Новиков Владимир").tapLast("Сохранить").dismiss("Карточка сохранена")
        // The full name is split on save: "Новиков Владимир" gives first_name "Владимир", which is
        // what the wait checks.
        rule.see("Новиков Владимир").until { athlete("a-vova").str("first_name") == "Владимир" }
        // After archiving, the card offers «Вернуть», which is then used to restore the client.
        rule.find("Убрать из бассейна").tap("Убрать из бассейна").tapLast("Убрать").see("Вернуть")
        rule.until { athlete("a-vova").str("archived_at") != null }
        rule.dismiss("карточка в архиве").tap("Вернуть").tapLast("Вернуть").see("Продать абонемент")
        assertNull(athlete("a-vova").str("archived_at"))
        rule.back()
        // Returns to the client list, where export shows the file name and logs the GET request.
        rule.tap("Выгрузить").see("Клиенты.csv")
        rule.until { "GET staff/clients/export" in backend.log }
    }

    @Test
    fun clientCardLinksFamilyChangesLoginPhoneAndResetsPassword() {
        openCard("Новиков", "Новиков Вова")
        // Picks a parent, then searches for a name with no match to check that the earlier pick is
        // dropped.
        rule.find("Одна семья с…").tap("Одна семья с…").type("Фамилия или телефон родителя", "Соколова").tap("Соколова Вера")
        // A pick that the next search no longer shows is let go.
        rule.type("Фамилия или телефон родителя", "Зуев").see("Никого не нашлось")
        // With the previous pick gone, linking must be impossible.
        rule.target("Связать").assertIsNotEnabled()
        rule.type("Фамилия или телефон родителя", "Соколова").tap("Соколова Вера").tapLast("Связать").dismiss("Теперь одна семья")
        rule.until { backend.find("users", "u-new").str("family_id") != null }
        // Both accounts must end up with the same family_id, not just a non-null one.
        assertEquals(backend.find("users", "u-new").str("family_id"), backend.find("users", "u-parent2").str("family_id"))
        rule.find("Телефон входа").tap("Телефон входа").type("10 цифр без +7", "9001112233").tapLast("Сменить").dismiss("Номер для входа изменён")
        // `endsWith` matches the ten typed digits, whatever prefix the stored phone has.
        rule.until { backend.find("users", "u-new").str("phone")?.endsWith("9001112233") == true }
        rule.find("Сбросить пароль").tap("Сбросить пароль").tapLast("Сбросить").see("Временный пароль готов")
        // Reads the new password straight from the backend. The test requires it to differ from
        // "000000" and to appear on screen before the dialog closes.
        val password = backend.find("users", "u-new").str("password")!!
        assertNotEquals("000000", password)
        rule.see(password).tap("Закрыть")
    }

    @Test
    fun twinsAreOpenedAndMarkedDifferent() {
        // The duplicates screen starts with exactly one pair.
        admin().tap("Клиенты").tap("Возможные дубли").see("пар: 1")
        rule.tap("Открыть карточку").see("Продать абонемент")
        rule.back()
        rule.tap("Это разные дети").see("Все дубли проверены.")
        rule.until { backend.table("twins_different").isNotEmpty() }
        // The pair is compared as a set, so the order of `athlete_a` and `athlete_b` does not
        // matter.
        assertEquals(setOf("a-vova", "a-vova2"), backend.table("twins_different").single().let { setOf(it.str("athlete_a"), it.str("athlete_b")) })
    }

    @Test
    fun newClientIsCreatedWithAGroup() {
        admin().tap("Клиенты").tap("Новый клиент")
        rule.type("Телефон родителя", "9005556677").type("ФИО родителя", "Зайцева Ольга")
            .type("Фамилия и имя ребёнка", "Зайцев Миша").type("Год рождения", "2017")
        // Entering the birth year brings up the groups for that year; choosing one marks it as
        // selected.
        rule.see("Группы для 2017 года рождения", substring = true).find("Дельфины").tap("Дельфины").see("Выбрано", substring = true)
        rule.find("Родитель согласился на обработку персональных данных").tap("Родитель согласился на обработку персональных данных").find("Создать клиента").tap("Создать клиента")
        rule.see("Пароль для входа").tap("Понятно").see("Зайцев Миша")
        // `single` throws unless exactly one user has this phone, so it also checks that no
        // duplicate parent was created.
        val parent = backend.table("users").single { it.str("phone")?.endsWith("9005556677") == true }
        val kid = backend.table("athletes").single { it.str("parent_id") == parent.str("id") }
        assertEquals("Миша", kid.str("first_name"))
        // Group membership is checked on the string form of the groups value.
        assertTrue(kid["groups"].toString().contains("g-dolphins"))
    }

    @Test
    fun subscriptionIsSoldAndASecondOneForThePaidMonthAsksWhy() {
        openCard("Петрова", "Петрова Маша")
        // The first sale is paid in cash; a second sale for a month already paid asks for a
        // reason.
        rule.tap("Продать абонемент").find("действует до", substring = true).tap("Наличные").find("Оформить").tap("Оформить")
        rule.see("абонемент продан").dismiss("абонемент до")
        rule.tap("Продать абонемент").find("Оформить").tap("Оформить").see("Месяц уже оплачен")
        rule.tap("Добрал занятий").tapLast("Продать")
        // Waits until both payments exist; the checks after this rely on table order, with the
        // cash sale first and the sale with the reason last.
        rule.until { backend.table("payments").count { it.str("athlete_id") == "a-masha" } == 2 }
        val payments = backend.table("payments").filter { it.str("athlete_id") == "a-masha" }
        assertEquals(2, payments.size)
        assertEquals("Добрал занятий", payments.last().str("overlap_reason"))
        assertEquals("cash", payments.first().str("method"))
    }

    @Test
    fun groupIsCreatedAndGroupsAreExported() {
        // Creates a group for 2018 with one added training day before entering its name.
        admin().tap("Группы").tap("Новая группа").tap("2018").find("Добавить день").tap("Добавить день").tapLast("Добавить")
        rule.type("Название", "Морские звёзды").find("Завести группу").tap("Завести группу")
        rule.until { backend.table("groups").any { it.str("name") == "Морские звёзды" } }.find("Морские звёзды")
        val group = backend.table("groups").single { it.str("name") == "Морские звёзды" }
        assertTrue(group["birth_years"].toString().contains("2018"))
        // The group is stored before its slots' sessions, within the same request.
        rule.until { backend.table("sessions").any { it.str("group_id") == group.str("id") } }
        rule.find("Выгрузить").tap("Выгрузить").see("Группы.csv")
        assertTrue("GET groups/export" in backend.log)
    }

    @Test
    fun groupSeatsLanesSlotsAndReopenAreChanged() {
        // Lanes and capacity are checked right after each toast, without `until`, so each save
        // must be stored by the time its toast is dismissed. The values compare as strings because
        // `str` reads them that way.
        admin().tap("Группы").tap("Дорожек: 1").type("Сколько дорожек занимает группа", "2").tapLast("Сохранить").dismiss("Дорожек у")
        assertEquals("2", backend.find("groups", "g-dolphins").str("lanes"))
        rule.tap("Наполняемость: 10").type("Сколько детей помещается", "14").tapLast("Сохранить").dismiss("Мест в группе: 14")
        assertEquals("14", backend.find("groups", "g-dolphins").str("capacity"))
        // The new training defaults to Monday 16:15; moving it to «ср» changes only the day.
        rule.find("Добавить тренировку").tap("Добавить тренировку").tapLast("Сохранить").see("Понедельник, 16:15")
        rule.tap("Перенести").tap("ср").tapLast("Сохранить").see("Среда, 16:15")
        rule.tap("Убрать").tapLast("Убрать").dismiss("Тренировка убрана")
        // The group list is read again after the removal; only then the card is left.
        rule.until { backend.log.dropWhile { !it.startsWith("DELETE groups/slots") }.contains("GET groups") }
        // Slot s-d1 must no longer be in the group's slots after the removal.
        assertTrue(!backend.find("groups", "g-dolphins")["slots"].toString().contains("s-d1"))
    }

    @Test
    fun closedGroupIsReopened() {
        // Reopening the closed group sets its active flag to "true" in the backend.
        admin().tap("Группы").find("Морские котики").tap("Морские котики").find("Вернуть в набор").tap("Вернуть в набор").see("снова набирает", substring = true)
        assertEquals("true", backend.find("groups", "g-seals").str("active"))
    }

    @Test
    fun inboxRequestsAreApprovedReturnedSettledAndRejected() {
        // The rejoin request is added before sign-in so the inbox loads it together with the other
        // requests.
        backend.table("requests") += obj("id" to "rq-rejoin", "kind" to "rejoin", "status" to "pending", "author_id" to "u-parent2", "athlete_id" to "a-vova2")
        admin().tap("Входящие").see("Соколов Тимур · запись")
        // Approving a signup first asks from which month, then creates an athlete in g-dolphins.
        rule.tap("Одобрить").see("С какого месяца: Соколов Тимур").tap("Выставить").see("Клиент получит уведомление", substring = true)
        rule.until { backend.find("requests", "rq-signup").str("status") == "approved" }.gone("Соколов Тимур · запись")
        assertTrue(backend.table("athletes").any { it.str("first_name") == "Тимур" && it["groups"].toString().contains("g-dolphins") })
        // The return note goes into the dialog's unlabeled field through `typeLast`.
        rule.find("На исправление").tap("На исправление").typeLast("Нужна дата рождения").tapLast("Вернуть")
        rule.until { backend.find("requests", "rq-signup2").str("status") == "returned" }.gone("Соколова Лиза · запись")
        // Returning two trainings sets makeup_left to "2", and the dispute row leaves the inbox.
        rule.find("Вернуть тренировки").tap("Вернуть тренировки").type("Сколько тренировок", "2").tapLast("Вернуть").see("Тренировки вернули")
        rule.until { athlete("a-vova2").str("makeup_left") == "2" }.gone("Новиков Вова · спор по квитанции")
        // Rejects the request added at the start; its note is stored as review_note.
        rule.tap("Отклонить").typeLast("Мест нет").tapLast("Отклонить")
        rule.until { backend.find("requests", "rq-rejoin").str("status") == "rejected" }
        assertEquals("Мест нет", backend.find("requests", "rq-rejoin").str("review_note"))
    }

    @Test
    fun coachAbsenceReportIsAnsweredAndTheFamilyWritten() {
        // Adds a pending absence report with one earlier note from the coach.
        backend.table("absence_reports") += obj("id" to "ab-1", "status" to "pending", "coach_id" to "u-coach", "athlete_id" to "a-petya",
            "child_name" to "Петя Петров", "groups" to listOf(obj("id" to "g-sharks", "name" to "Акулы")), "note" to "мама писала — переезжают",
            "created_at" to "2026-12-01T10:00:00Z", "notes" to listOf(obj("text" to "Звонил, не берут трубку", "by_name" to "Игорь Смирнов")))
        // The stored note begins in lower case but the screen shows it capitalized: "мама писала"
        // is displayed as "Мама писала".
        admin().tap("Входящие").find("Петров Петя · не ходит").see("Мама писала — переезжают")
        rule.see("Родитель: Анна Петрова", substring = true).see("Игорь Смирнов: «Звонил, не берут трубку»")
        rule.act("Написать семье").act("Отправить")
        // The message is checked on the family's client account and on the start of its text.
        rule.until { backend.table("chat_messages").any { it.str("client_id") == "u-client" && it.str("body")!!.startsWith("Здравствуйте! Тренер сообщил") } }
        rule.act("Будет ходить").type("Пара слов тренеру — необязательно", "С понедельника придут").act("Ответить")
        rule.until { backend.find("absence_reports", "ab-1").str("status") == "approved" }
        assertEquals("will_attend", backend.find("absence_reports", "ab-1").str("outcome"))
        // The coach is notified with the child's name put before the reply: "Петя Петров: С
        // понедельника придут".
        assertTrue(backend.table("notifications").any { it.str("user_id") == "u-coach" && it.str("body") == "Петя Петров: С понедельника придут" })
        // Answering also records the quiet-attendance case as handled, with a non-null `by`.
        assertTrue(backend.table("attention_handled").any { it.str("kind") == "quiet" && it.str("athlete_id") == "a-petya" && it.str("by") != null })
        // The approved list shows the outcome and the quoted reply.
        rule.act("Одобрено").see("будет ходить").see("«С понедельника придут»")
    }

    @Test
    fun inboxCertificateFileIsOpenedAcceptedSickDatesSetAndArchived() {
        admin().tap("Входящие").find("Новиков Вова · справка: Энтеробиоз")
        rule.find("Посмотреть").tap("Посмотреть").see("Энтеробиоз · Новиков Вова").tap("Закрыть")
        rule.find("Принять").tap("Принять")
        rule.until { backend.find("certificates", "ct-ent").str("status") == "approved" }
        // Accepting the certificate also sets the athlete's cleared flag to "true".
        assertEquals("true", athlete("a-vova2").str("cleared"))
        // The date picker is matched by a US-English label of today's date; the new end date is
        // today.
        rule.find("Изменить даты").tap("Изменить даты").find("По какое").tap("По какое").tap(LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true).tap("Готово").tap("Сохранить")
        // The end date is stored in ISO form, which is what `LocalDate.toString` gives.
        rule.until { backend.find("certificates", "ct-sick").str("absent_to") == LocalDate.now().toString() }
        rule.find("Одобрено").tap("Одобрено").find("принята")
        assertTrue("GET certificates/history" in backend.log)
    }

    @Test
    fun athleteDocumentsAreSaved() {
        openCard("Петров", "Петров Петя")
        rule.find("Документы").find("Документы").tap("Документы").see("Анкета").type("Серия паспорта", "6910").type("Номер паспорта", "123456").find("Сохранить").tap("Сохранить")
        rule.see("Данные сохранены")
        // The documents record is keyed by the athlete's id, and the passport series ends up
        // inside its data.
        val doc = backend.table("documents").single { it.str("id") == "a-petya" }
        assertTrue(doc["data"].toString().contains("6910"))
    }

    @Test
    fun athleteClearanceIsRevoked() {
        openCard("Петрова", "Петрова Маша")
        rule.find("Снять допуск").tap("Снять допуск").tapLast("Снять допуск").dismiss("Допуск снят")
        // After revoking, the cleared flag reads "false".
        assertEquals("false", athlete("a-masha").str("cleared"))
    }

    @Test
    fun athleteHistoryIsCleared() {
        openCard("Петрова", "Петрова Маша")
        rule.find("Очистить историю").tap("Очистить историю").tapLast("Очистить").dismiss("История очищена")
        // Clearing the history removes every award row of this athlete.
        assertTrue(backend.table("client_awards").none { it.str("athlete_id") == "a-masha" })
    }

    @Test
    fun parentsWhoOweAreReminded() {
        // Payment reminders are sent from the debtors list; the row then says the reminder was
        // just sent.
        admin().tap("Кому напомнить").see("Оплата", substring = true).find("Напомнить об оплате").tap("Напомнить об оплате").see("напомнили только что")
        // A reminder of kind payment must have been stored.
        rule.until { backend.table("reminders").any { it.str("kind") == "payment" } }
    }

    @Test
    fun summaryShowsStaffAndGroupFill() {
        // The summary lists a staff member and a group, read through the dashboard summary
        // request.
        admin().tap("Сводка").see("Смирнов Игорь").find("Дельфины")
        assertTrue("GET dashboard/summary" in backend.log)
    }

    // ── rules ─────────────────────────────────────────────────────────────

    @Test
    fun newClientLikeAnExistingChildAsksBeforeCreating() {
        admin().tap("Клиенты").tap("Новый клиент")
        // The child's name and birth year repeat an existing athlete under a new parent phone.
        rule.type("Телефон родителя", "9007778899").type("Фамилия и имя ребёнка", "Новиков Вова").type("Год рождения", "2016")
        // The year reloads the groups, and the rows below them are composed anew.
        rule.until { !rule.shows("Загрузка групп…") }
        // The consent and create buttons are looked up only after the groups have reloaded,
        // because they are composed anew.
        rule.find("Родитель согласился на обработку персональных данных").tap("Родитель согласился на обработку персональных данных").find("Создать клиента").tap("Создать клиента")
        rule.see("Возможно, этот ребёнок уже есть")
        // Before confirming, no user may have been created for the new phone.
        assertTrue(backend.table("users").none { it.str("phone")?.endsWith("9007778899") == true })
        rule.tap("Другой ребёнок — завести").see("Пароль для входа")
        // After choosing "another child", the parent is created.
        assertTrue(backend.table("users").any { it.str("phone")?.endsWith("9007778899") == true })
    }

    @Test
    fun loginPhoneOfAnotherFamilyIsRefused() {
        openCard("Новиков", "Новиков Вова")
        // The phone already belongs to another family, so the change is refused.
        rule.find("Телефон входа").tap("Телефон входа").type("10 цифр без +7", "9000000001").tapLast("Сменить")
        rule.see("Этот номер уже у другого человека", substring = true)
        // The login phone is unchanged and still stored with its +7 prefix.
        assertEquals("+79000000009", backend.find("users", "u-new").str("phone"))
    }

    @Test
    fun signupToAFullGroupIsNotApproved() {
        // Capacity 2 makes g-dolphins full, so approving the signup must fail.
        backend.update("groups", "g-dolphins", mapOf("capacity" to kotlinx.serialization.json.JsonPrimitive(2)))
        admin().tap("Входящие").tap("Одобрить").tap("Выставить").see("нет мест", substring = true)
        // The refused request stays pending.
        assertEquals("pending", backend.find("requests", "rq-signup").str("status"))
    }
}
