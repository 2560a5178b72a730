package ru.pelvovan.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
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

    /** Taps the last clickable with [text]: a dialog's button named like the row button that opened it. */
    private fun PoolRule.tapLast(text: String): PoolRule = apply {
        see(text)
        onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        waitForIdle()
    }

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

    private fun roles(id: String) = backend.find("users", id)["roles"].toString()





    // ── rules ─────────────────────────────────────────────────────────────

    @Test
    fun coachWithGroupsIsNotRemoved() {
        owner().tap("Тренеры").tap("Игорь Смирнов").tap("Убрать из персонала").tapLast("Убрать")
        rule.see("Сначала передайте группы другому тренеру", substring = true)
        assertEquals("[\"coach\"]", roles("u-coach"))
    }

    @Test
    fun aMarkTakenByAnotherCoachIsRefused() {
        owner().tap("Тренеры").tap("Ольга Иванова").type("Шифр, например «КТ» или «Ваул»", "СИ").tap("Сохранить шифр")
        rule.see("уже у другого тренера", substring = true)
        assertEquals(null, backend.find("users", "u-admin").str("schedule_mark"))
    }
}
