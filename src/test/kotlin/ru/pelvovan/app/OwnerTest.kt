/*
 * Robolectric UI tests that sign in as the owner (9000000004 / owner1) and drive the analytics,
 * finance, shifts and staff screens. Each step checks the screen text and also the backend's
 * request log or table rows. Backend writes are awaited by polling with until or waitUntil rather
 * than checked at once. The last two tests cover refusals: the stored roles or mark must stay as
 * they were.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelvovan.backend.str

/** The owner's jobs: analytics, finance, shifts and rates, staff. */
@RunWith(RobolectricTestRunner::class)
class OwnerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun owner() = rule.signIn("9000000004", "owner1")

    /** Taps [text] once its button is enabled again (role buttons wait for the reload). */
    private fun PoolRule.tapEnabled(text: String): PoolRule = apply {
        find(text)
        // Polls for up to 10 s for a node that has the text, a click action and is enabled. A
        // disabled copy of the button does not count, so tap runs only once the button is active
        // again.
        waitUntil(10_000) { onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap(text)
    }

    /**
     * Returns the stored roles as their JSON text, for example ["coach"]. The checks below compare
     * strings: "[]" means every role is gone.
     */
    private fun roles(id: String) = backend.find("users", id)["roles"].toString()

    @Test
    fun analyticsShowsTodayMoneyClubAndCoaches() {
        owner().tap("Аналитика").see("Долг").see("Заявки")
        rule.tap("Деньги").see("← месяц")
        rule.tap("Клуб").see("Спортсменов").find("ЗАПОЛНЕННОСТЬ ГРУПП")
        rule.find("Тренеры").tap("Тренеры").find("ПО ТРЕНЕРАМ").find("Смирнов Игорь")
        // Each of the six parts needs its own GET in the log. The part is the assertion message,
        // so a failure names the missing request.
        for (part in listOf("today", "usage", "money", "club", "mix", "coaches")) assertTrue(part, "GET analytics/$part" in backend.log)
    }

    @Test
    fun financeReportForAPeriodAndANewExpense() {
        // Waits for at least two finance/report requests: the first load and the one after
        // switching the period to Год.
        owner().tap("Финансы").see("Доход").tap("Год").until { backend.log.count { it == "GET finance/report" } >= 2 }
        rule.find("КТО СКОЛЬКО ПРИНЁС")
        rule.find("Внести расход").tap("Внести расход").type("Сумма, ₽", "1500").type("Комментарий", "Краска для дорожек")
        // Matched by substring because the button's label goes on after "Внести ·".
        rule.find("Внести ·", substring = true).tap("Внести ·", substring = true).see("Расход внесён", substring = true)
        val added = backend.table("expenses").single { it.str("comment") == "Краска для дорожек" }
        // No category is picked in the form, so this checks the category the form starts with.
        assertEquals("ec-rent", added.str("category_id"))
        assertTrue(listOf("GET finance/by-coach", "GET finance/ltv", "GET finance/churn").all { it in backend.log })
    }

    @Test
    fun shiftsCallACoachAndSetHisRate() {
        owner().tap("Смены").see("НЕ ОТМЕТИЛИСЬ").see("Смирнов Игорь").tap("Вызвать").tapLast("Отправить").see("вызов отправлен", substring = true)
        rule.until { backend.table("notifications").any { it.str("user_id") == "u-coach" && it.str("category") == "call" } }
        rule.tap("Ставка").type("За тренировку, ₽", "1500").tapLast("Сохранить").see("ставка сохранена", substring = true)
        // The typed 1500 is read back as "1500.0", so the comparison uses that text.
        rule.until { backend.table("coach_rates").any { it.str("coach_id") == "u-coach" && it.str("rate_per_session") == "1500.0" } }
    }

    @Test
    fun staffIsAddedEditedGivenRolesMarkedAndRemoved() {
        owner().tap("Тренеры").tap("+ Тренер").type("ФИО", "Кузнецов Антон").type("Телефон", "9003334455").find("Добавить · тренер", substring = true).tap("Добавить · тренер", substring = true)
        rule.dismiss("добавлен").find("Кузнецов Антон")
        // endsWith is used because the stored phone does not have to equal the typed digits
        // exactly.
        val id = backend.table("users").single { it.str("phone")?.endsWith("9003334455") == true }.str("id")!!
        rule.tap("Кузнецов Антон").type("Имя", "Антоний").find("Сохранить").tap("Сохранить")
        rule.until { backend.find("users", id).str("first_name") == "Антоний" }.dismiss("Изменения сохранены")
        rule.find("Кузнецов Антоний").tap("Кузнецов Антоний").find("Шифр, например «КТ» или «Ваул»").type("Шифр, например «КТ» или «Ваул»", "Кзн").find("Сохранить шифр").tap("Сохранить шифр")
        rule.until { backend.find("users", id).str("schedule_mark") == "Кзн" }.dismiss("Шифр в расписании")
        // The role buttons are tapped through tapEnabled because they stay off until the reload
        // after the previous change. Roles are given and taken in this order, and removing the
        // person from staff must leave no roles at all.
        rule.tapEnabled("Дать роль администратора").until { "admin" in roles(id) }.dismiss("выдана")
        rule.tapEnabled("Убрать роль тренера").tapLast("Убрать").until { "coach" !in roles(id) }.dismiss("снята")
        rule.tapEnabled("Убрать из персонала").tapLast("Убрать").until { roles(id) == "[]" }
    }

    // ── rules ─────────────────────────────────────────────────────────────

    @Test
    fun coachWithGroupsIsNotRemoved() {
        owner().tap("Тренеры").find("Смирнов Игорь").tap("Смирнов Игорь").find("Убрать из персонала").tap("Убрать из персонала").tapLast("Убрать")
        rule.see("Сначала передайте группы другому тренеру", substring = true)
        // After the refused removal, the coach's roles must still be exactly ["coach"].
        assertEquals("[\"coach\"]", roles("u-coach"))
    }

    @Test
    fun aMarkTakenByAnotherCoachIsRefused() {
        owner().tap("Тренеры").find("Иванова Ольга").tap("Иванова Ольга").find("Шифр, например «КТ» или «Ваул»").type("Шифр, например «КТ» или «Ваул»", "СИ").find("Сохранить шифр").tap("Сохранить шифр")
        rule.see("уже у другого тренера", substring = true)
        // The refused mark must not be written: u-admin's schedule_mark stays null.
        assertEquals(null, backend.find("users", "u-admin").str("schedule_mark"))
    }
}
