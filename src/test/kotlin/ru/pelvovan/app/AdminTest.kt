package ru.pelvovan.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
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

/** The administrator's jobs: clients, card, new client, subscriptions, groups, inbox, documents, reminders. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun admin() = rule.signIn("9000000003", "admin1")

    /** Types into the last text field on screen (a dialog's field without a label). */
    private fun PoolRule.typeLast(text: String): PoolRule = apply {
        waitForIdle()
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
    }

    /** Taps the last clickable with [text]: a dialog's button named like the row button that opened it. */
    private fun PoolRule.tapLast(text: String): PoolRule = apply {
        see(text)
        onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        waitForIdle()
    }

    /** Waits (real time) until the stand-in backend's state satisfies [check]. */
    private fun PoolRule.until(check: () -> Boolean): PoolRule = apply {
        try {
            waitUntil(10_000) { check() }
        } catch (e: Throwable) {
            throw AssertionError("not reached; screen: ${screenTexts()}; requests: ${backend.log.takeLast(12)}", e)
        }
    }

    /** Scrolls the lists on screen until [text] is composed, then waits for it. */
    private fun PoolRule.find(text: String, substring: Boolean = false): PoolRule = apply {
        if (!shows(text, substring)) {
            val lists = onAllNodes(hasScrollToNodeAction())
            for (i in 0 until lists.fetchSemanticsNodes().size) runCatching { lists[i].performScrollToNode(hasText(text, substring)) }
        }
        see(text, substring)
    }

    private fun PoolRule.back(): PoolRule = apply { runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }; waitForIdle() }

    private fun athlete(id: String) = backend.find("athletes", id)

    private fun openCard(search: String, name: String) {
        admin().tap("Клиенты").type("Фамилия, телефон или № ребёнка", search).tap(name, substring = true).see("Продать абонемент")
    }



    @Test
    fun twinsAreOpenedAndMarkedDifferent() {
        admin().tap("Клиенты").tap("Возможные дубли").see("пар: 1")
        rule.tap("Открыть карточку").see("Продать абонемент")
        rule.back()
        rule.tap("Это разные дети").see("Все дубли проверены.")
        rule.until { backend.table("twins_different").isNotEmpty() }
        assertEquals(setOf("a-vova", "a-vova2"), backend.table("twins_different").single().let { setOf(it.str("athlete_a"), it.str("athlete_b")) })
    }

    @Test
    fun newClientIsCreatedWithAGroup() {
        admin().tap("Клиенты").tap("Новый клиент")
        rule.type("Телефон родителя", "9005556677").type("ФИО родителя", "Зайцева Ольга")
            .type("Фамилия и имя ребёнка", "Зайцев Миша").type("Год рождения", "2017")
        rule.see("Группы для 2017 года рождения", substring = true).find("Дельфины").tap("Дельфины").see("Выбрано", substring = true)
        rule.find("Родитель согласился на обработку персональных данных").tap("Родитель согласился на обработку персональных данных").find("Создать клиента").tap("Создать клиента")
        rule.see("Пароль для входа").tap("Понятно").see("Зайцев Миша")
        val parent = backend.table("users").single { it.str("phone")?.endsWith("9005556677") == true }
        val kid = backend.table("athletes").single { it.str("parent_id") == parent.str("id") }
        assertEquals("Миша", kid.str("first_name"))
        assertTrue(kid["groups"].toString().contains("g-dolphins"))
    }






    @Test
    fun athleteDocumentsAreSaved() {
        openCard("Петров", "Петров Петя")
        rule.find("Документы").find("Документы").tap("Документы").see("Анкета").type("Серия паспорта", "6910").type("Номер паспорта", "123456").find("Сохранить").tap("Сохранить")
        rule.see("Данные сохранены")
        val doc = backend.table("documents").single { it.str("id") == "a-petya" }
        assertTrue(doc["data"].toString().contains("6910"))
    }

    @Test
    fun parentsWhoOweAreReminded() {
        admin().tap("Кому напомнить").see("Оплата", substring = true).find("Напомнить об оплате").tap("Напомнить об оплате").see("напомнили только что")
        rule.until { backend.table("reminders").any { it.str("kind") == "payment" } }
    }

    @Test
    fun summaryShowsStaffAndGroupFill() {
        admin().tap("Сводка").see("Игорь Смирнов").find("Дельфины")
        assertTrue("GET dashboard/summary" in backend.log)
    }

    // ── rules ─────────────────────────────────────────────────────────────

    @Test
    fun newClientLikeAnExistingChildAsksBeforeCreating() {
        admin().tap("Клиенты").tap("Новый клиент")
        rule.type("Телефон родителя", "9007778899").type("Фамилия и имя ребёнка", "Новиков Вова").type("Год рождения", "2016")
        rule.find("Родитель согласился на обработку персональных данных").tap("Родитель согласился на обработку персональных данных").find("Создать клиента").tap("Создать клиента")
        rule.see("Возможно, этот ребёнок уже есть")
        assertTrue(backend.table("users").none { it.str("phone")?.endsWith("9007778899") == true })
        rule.tap("Другой ребёнок — завести").see("Пароль для входа")
        assertTrue(backend.table("users").any { it.str("phone")?.endsWith("9007778899") == true })
    }

    @Test
    fun loginPhoneOfAnotherFamilyIsRefused() {
        openCard("Новиков", "Новиков Вова")
        rule.find("Телефон входа").tap("Телефон входа").type("10 цифр без +7", "9000000001").tapLast("Сменить")
        rule.see("Этот номер уже у другого человека", substring = true)
        assertEquals("+79000000009", backend.find("users", "u-new").str("phone"))
    }

    @Test
    fun signupToAFullGroupIsNotApproved() {
        backend.update("groups", "g-dolphins", mapOf("capacity" to kotlinx.serialization.json.JsonPrimitive(2)))
        admin().tap("Входящие").tap("Одобрить").tap("Выставить").see("нет мест", substring = true)
        assertEquals("pending", backend.find("requests", "rq-signup").str("status"))
    }
}
