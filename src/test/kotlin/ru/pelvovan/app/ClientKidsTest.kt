/*
 * Covers the parent's work with the children's records through MainActivity. Each test signs in,
 * walks the screens with the PoolRule steps, and then checks rows in backend tables such as
 * requests, athletes, client_guardians and client_guardian_requests. Some tests first seed or edit
 * backend rows to reach a state, such as an expelled child, a returned request or a pending
 * invite. The last group checks rules that block an action or undo its side effect.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str
import java.time.LocalDate

/** The parent's children: requests (signup, rejoin, transfer, fix), removal, the second parent, and the rules behind them. */
@RunWith(RobolectricTestRunner::class)
class ClientKidsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val log = BackendLogOnFailure()

    /**
     * Fills the signup form for a new child up to the send and ends on the anketa that opens next,
     * whose parent data was taken from a sibling's; callers go on from there.
     */
    private fun signUpKolya() {
        rule.signInClient().openKids().act("Записать ещё ребёнка")
        rule.fill("Фамилия ребёнка", "Петров").fill("Имя ребёнка", "Коля").fill("Год рождения", "2015")
        // The start calendar loads in above the consent and pushes it down.
        rule.act("Акулы").reach("Сумму за первый месяц назовёт администратор при одобрении заявки.")
        // Reaching the summary after the consent brings the send button into view.
        rule.act("Согласен на обработку персональных данных — своих и ребёнка").reach("Вы указали")
        rule.act("Отправить заявку").see("Данные родителя подставлены из анкеты брата или сестры — проверьте их и сохраните.")
    }

    /**
     * single() requires exactly one signup request by this parent.
     */
    private fun kolyasRequest() = clientRequests().single { it.str("kind") == "signup" }

    @Test
    fun signUpAChildWithTheAnketa() {
        signUpKolya()
        // The anketa repeats the child's names and adds the full birth date in dd.MM.yyyy form.
        rule.fill("Фамилия ребёнка", "Петров").fill("Имя ребёнка", "Коля").fill("Дата рождения ребёнка", "05.03.2015")
        rule.act("Сохранить анкету").see("Заявка отправлена. Администратор ответит в приложении.")
        val request = kolyasRequest()
        // Saving the anketa moves the request from draft to pending; signupWaitsForTheAnketa shows
        // it staying draft otherwise.
        assertEquals("pending", request.str("status"))
        assertEquals("g-sharks", request.str("group_id"))
        // The signup created the athlete row that the request points to.
        assertEquals("Петров", backend.find("athletes", request.str("athlete_id")!!).str("last_name"))
    }

    @Test
    fun rejoinAfterABreak() {
        // An empty group list and an expulsion 30 days back leave the child outside every group,
        // which brings up the return button; both fields are written as JSON values.
        backend.update("athletes", "a-petya", mapOf("groups" to JsonArray(emptyList()),
            "expelled" to obj("on" to LocalDate.now().minusDays(30).toString())))
        rule.signInClient().openKids().act("Петя").act("Вернуться в группу").see("Заявка на зачисление")
        rule.act("Акулы").reach("Сумму за месяц возвращения назовёт администратор при одобрении заявки.")
        rule.act("Данные в анкете верны").fill("Комментарий для администратора", "с понедельника").act("Отправить заявку")
        rule.see("Заявка на зачисление отправлена", substring = true)
        // No other request by this parent exists at this point, so single() finds the rejoin.
        val request = clientRequests().single()
        assertEquals("rejoin", request.str("kind"))
        assertEquals("g-sharks", request.str("group_id"))
        rule.act("Заявки в работе").reach("Повторная запись:", substring = true)
    }

    @Test
    fun transferToAnotherGroup() {
        // The screen names the child's current group, which the assertions tie to a-masha.
        rule.signInClient().openKids().act("Другая группа").see("Сейчас — «Дельфины»", substring = true)
        rule.act("Акулы").fill("Почему переводимся", "удобнее вечером").act("Отправить заявку")
        rule.see("Заявка на перевод отправлена", substring = true)
        val request = clientRequests().single()
        assertEquals("transfer", request.str("kind"))
        assertEquals("a-masha", request.str("athlete_id"))
        // The request stores the target group's name as well as its id.
        assertEquals("Акулы", request.str("group_name"))
    }

    @Test
    fun returnedRequestIsFixedAndSentAgain() {
        // A transfer already returned by the admin with a note, so the inbox offers to fix it.
        backend.insert("requests", obj("id" to "rq-ret", "kind" to "transfer", "status" to "returned", "author_id" to "u-client",
            "athlete_id" to "a-masha", "athlete_name" to "Петрова Маша", "group_id" to "g-sharks", "group_name" to "Акулы",
            "review_note" to "Уточните фамилию", "created_at" to "2026-01-01T10:00:00Z"))
        // The inbox's photo-consent question is dismissed first.
        rule.signInClient().tap("Входящие").tap("решу позже").act("Исправить и отправить")
        rule.see("Администратор: «Уточните фамилию»").fill("Отчество", "Олеговна").act("Отправить")
        rule.see("Заявка отправлена снова", substring = true)
        // Resending sets the request back to pending and writes the corrected field onto the
        // athlete row.
        assertEquals("pending", backend.find("requests", "rq-ret").str("status"))
        assertEquals("Олеговна", backend.find("athletes", "a-masha").str("middle_name"))
    }

    @Test
    fun childIsListedAndAskedToBeRemoved() {
        // Both children are listed, and the second one is opened by its button.
        rule.signInClient().openKids().see("Петрова Маша").act("Петя").see("Петров Петя")
        // Removal is asked for, and what reaches the backend is a request of kind athlete_remove.
        rule.act("Убрать из списка").act("Попросить").see("Просьба ушла администратору.")
        val request = clientRequests().single()
        assertEquals("athlete_remove", request.str("kind"))
        assertEquals("a-petya", request.str("athlete_id"))
    }

    @Test
    fun secondParentIsInvitedWithALink() {
        rule.signInClient().press("Второй родитель").act("Пригласить второго родителя")
        // Ten digits are typed, and the invite stores them with a +7 prefix.
        rule.type("ФИО второго родителя", "Петров Олег").type("Его телефон", "9000000011").act("Получить ссылку")
        rule.see("Ссылка готова").see("https://swim-club.example/invite/#", substring = true)
        // single() requires the invite table to hold only this new invite.
        val invite = backend.table("client_guardian_invites").single()
        assertEquals("a-masha", invite.str("athlete_id"))
        assertEquals("+79000000011", invite.str("phone"))
    }

    /**
     * Seeds a pending invite for a-masha from u-client, valid for seven days and addressed to the
     * given phone; the pasted link carries its token after the #.
     */
    private fun inviteDad(phone: String) = backend.insert("client_guardian_invites", obj("id" to "gi-1", "athlete_id" to "a-masha",
        "parent_id" to "u-client", "name" to "Петров Олег", "phone" to phone, "token" to "Tok3nForDadTok3nForDad",
        "expires_at" to LocalDate.now().plusDays(7).toString(), "status" to "pending"))

    private fun dadPastesTheLink() {
        // Signs in as the second parent and opens the paste-link form from the second-parent
        // screen.
        rule.signIn("9000000011", "dad1").press("Второй родитель").act("Вам прислали ссылку-приглашение от другого родителя?")
        rule.type("Ссылка", "https://swim-club.example/invite/#Tok3nForDadTok3nForDad").act("Принять")
    }

    @Test
    fun secondParentLinksByTheInvite() {
        // The invite's phone matches the number the second parent signs in with, so accepting
        // links the account.
        inviteDad("+79000000011")
        dadPastesTheLink()
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.table("client_guardians").any { it.str("user_id") == "u-dad" && it.str("athlete_id") == "a-masha" } }
        // Back leaves the invite screen for home, where the kids tile is pressed.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.press("Дети").see("Вы — второй родитель. Основной: Петрова Анна")
    }

    @Test
    fun secondParentIsRemoved() {
        // A guardian link already in place, so the second-parent screen lists it with a remove
        // button.
        backend.insert("client_guardians", obj("athlete_id" to "a-masha", "user_id" to "u-dad", "name" to "Петров Олег", "phone" to "+79000000011"))
        rule.signInClient().press("Второй родитель").see("Петров Олег").act("Убрать")
        // The dialog's confirm button has the same text as the list's button, so tapLast picks the
        // dialog's one.
        rule.see("Убрать второго родителя?").tapLast("Убрать")
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.table("client_guardians").isEmpty() }
    }

    @Test
    fun secondParentAccessIsDeclined() {
        // The backend already holds the pending request gr-dad-masha, which the screen shows as
        // awaiting an answer.
        rule.signInClient().press("Второй родитель").see("ждёт вашего ответа", substring = true).act("Не давать")
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.find("client_guardian_requests", "gr-dad-masha").str("status") == "declined" }
        // Declining creates no guardian link.
        assertTrue(backend.table("client_guardians").isEmpty())
    }

    @Test
    fun secondParentRenewsAnExpiredAskAndCancelsAnActiveOne() {
        // Signed in as the second parent: the expired ask gr-dad-petya is renewed first, then the
        // active gr-dad-masha is canceled.
        rule.signIn("9000000011", "dad1").press("Второй родитель").act("Попросить снова")
        // A renewal shows as expires_at later than today; ISO yyyy-MM-dd strings compare in date
        // order.
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.find("client_guardian_requests", "gr-dad-petya").str("expires_at")!! > LocalDate.now().toString() }
        rule.act("Отменить запрос")
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.find("client_guardian_requests", "gr-dad-masha").str("status") == "canceled" }
        // Canceling one ask leaves the renewed one pending.
        assertEquals("pending", backend.find("client_guardian_requests", "gr-dad-petya").str("status"))
    }

    // ── Rules the jobs rest on ──

    @Test
    fun signupWaitsForTheAnketa() {
        signUpKolya()
        // Saving with the anketa's child fields empty is refused with a list of what is missing.
        rule.act("Сохранить анкету").reach("Заполните анкету: не хватает — фамилия ребёнка, имя ребёнка, дата рождения ребёнка")
        // A refused save keeps the request in draft.
        assertEquals("draft", kolyasRequest().str("status"))
    }

    @Test
    fun lateAfterAbsentTakesTheAbsenceBackFirst() {
        // The absence is warned of first, which cancels the booking and puts a makeup credit on
        // the balance.
        rule.signInClient().press("Расписание").tap("Петя").act("Не придёт").tap("Предупредить").see("не придёт")
        // Marking the child late afterwards takes the absence back first, before recording the
        // late minutes.
        rule.act("Опоздает").tap("10 мин").see("Восстановление по справке, вернувшееся за этот пропуск, снова снято с баланса.", substring = true)
        val booking = backend.find("bookings", "b-ses-s-1-a-petya")
        // The booking is booked again with 10 late minutes, and the credit is gone: makeup_left
        // goes 1 → 0.
        assertEquals("booked", booking.str("status"))
        assertEquals("10", booking.str("late_minutes"))
        assertEquals("0", backend.find("athletes", "a-petya").str("makeup_left"))
    }

    @Test
    fun anketaChangedElsewhereIsReloaded() {
        rule.signInClient().press("Документы").act("Петрова Маша").reach("Сохранить анкету")
        // Bumping updated_at on the server makes the open form stale, so the save below hits a
        // conflict.
        backend.update("client_documents", "a-masha", mapOf("updated_at" to JsonPrimitive("2026-02-01T10:00:00Z")))
        rule.fill("Почта", "new@mail.ru").act("Сохранить анкету").reach("Анкету уже изменили в другом месте — открыли свежую")
        // The reloaded form shows the stored email again, not the one just typed.
        rule.reach("anna@mail.ru")
        // Two reads of the anketa: one on opening and one on the reload after the conflict.
        assertEquals(2, backend.log.count { it == "GET documents/athlete/a-masha" })
    }

    @Test
    fun inviteForAnotherNumberIsRefused() {
        // The invite names a different phone from the account that pastes the link.
        inviteDad("+79000000099")
        dadPastesTheLink()
        // Waits for the accept call, then checks that the form still shows and no link was made.
        rule.waitUntil(5_000) { rule.waitForIdle(); "POST me/guardian-invites/accept" in backend.log }
        assertTrue(rule.shows("Ссылка от другого родителя"))
        assertTrue(backend.table("client_guardians").isEmpty())
    }

    @Test
    fun paidEventSignupIsNotCancelled() {
        // A signup with paid_at set, which the app must not cancel.
        backend.insert("event_signups", obj("event_id" to "ev-cup", "athlete_id" to "a-masha", "name" to "Петрова Маша", "paid_at" to "2026-01-01T10:00:00Z"))
        rule.signInClient().press("Мероприятия").see("Петрова Маша · взнос оплачен").act("Отменить")
        // The warning dialog still lets the parent try, and the cancel is refused afterwards.
        rule.see("Взнос уже оплачен — про возврат напишите администратору в чат.", substring = true).tap("Отменить запись")
        rule.reach("Взнос уже оплачен — отменить запись может администратор")
        // The paid signup row is still there, exactly one of it.
        assertEquals(1, backend.table("event_signups").count { it.str("athlete_id") == "a-masha" })
    }
}
