/*
 * Gives the coach tests shared helpers and tests the coach's day, schedule, roster marks, awards
 * and comments. The helpers cover tapping inside a dialog, scrolling lazy lists to a text, tapping
 * a button in one child's roster row, and signing in as the seeded coach. Each helper calls see or
 * waits before it clicks, then waits for idle, so calls can be chained. The tests check that a row
 * in the backend's coach_down table makes the app show no connection or queue marks. Clearing that
 * table lets queued marks reach the backend.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str

/** Taps [text] inside the open dialog. */
fun PoolRule.coachDialogTap(text: String, substring: Boolean = false): PoolRule = apply {
    // Waits for the text to be shown before searching for it.
    see(text, substring)
    // Only clickable nodes inside a dialog match, so a same-labelled button behind the dialog is
    // never hit; the first match is tapped.
    onAllNodes(hasText(text, substring) and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()
    waitForIdle()
}

/** Scrolls the screen's lazy list (if it has one) until [text] is composed. */
fun PoolRule.coachScrollTo(text: String): PoolRule = apply {
    // The list may still be loading: retry until the text turns up in one of the lists.
    waitUntil(20_000) {
        // Every container that supports scroll-to-node, meaning the screen's lazy lists.
        val lists = onAllNodes(hasScrollToNodeAction())
        val count = lists.fetchSemanticsNodes().size
        // With no lists the wait ends at once. Otherwise each list tries to scroll to the text, a
        // failed scroll is caught as false, and the first success ends the wait.
        count == 0 || (0 until count).any { runCatching { lists[it].performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    }
    waitForIdle()
}

/** Taps the last clickable [text] (the one lower on the screen). */
fun PoolRule.coachTapLast(text: String): PoolRule = apply {
    see(text)
    // Scrolling is tried first, but a failure (for example, outside any scrolling parent) is
    // ignored.
    onAllNodes(hasText(text) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Taps the text itself (not the middle of the card it sits on). */
fun PoolRule.coachTapText(text: String): PoolRule = apply {
    see(text)
    // Searches the unmerged tree, so the match is the text node itself rather than the merged card
    // around it.
    onAllNodes(hasText(text), true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Taps [button] in the roster row of [kid] (each row repeats its buttons). */
fun PoolRule.coachTapFor(kid: String, button: String): PoolRule = apply {
    coachScrollTo(kid).see(button)
    // The row is a node holding the kid's name and none of the other listed names. For one of the
    // two names this excludes the other; a name not in the list excludes both.
    val row = (listOf("Маша Петрова", "Вова Новиков") - kid)
        .fold(hasAnyDescendant(hasText(kid))) { m, other -> m and !hasAnyDescendant(hasText(other)) }
    // The row's buttons stay off while its last action is still under way.
    val enabled = hasText(button) and hasClickAction() and isEnabled() and hasAnyAncestor(row)
    // Polls up to 5 s for the button to become enabled again.
    waitUntil(5_000) { onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
    val node = onAllNodes(enabled).onFirst()
    runCatching { node.performScrollTo() }
    // Calls the click action directly instead of injecting a touch.
    node.performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Signs in as the seeded coach. */
fun PoolRule.asCoach(): PoolRule = signIn("9000000002", "coach1").see("Мои группы")

/** The coach's day, the trainings' rosters, marks and what is said on a training. */
@RunWith(RobolectricTestRunner::class)
class CoachTest {
    // Launches a fresh MainActivity for each test.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Finds the mark for the seeded session ses-d-0 and the given child; null if none exists.
    private fun markOf(athleteId: String) =
        backend.table("marks").firstOrNull { it.str("session_id") == "ses-d-0" && it.str("athlete_id") == athleteId }

    /** Today's roster of the Dolphins, opened from the "Сегодня" tab. */
    private fun todaysRoster(): PoolRule =
        rule.asCoach().tap("Сегодня").tap("Открыть ведомость").see("Маша Петрова")

    @Test
    fun todayListsTheDaysTrainingsAndOpensTheRosterFromTheShiftCache() {
        // The day screen counts the children still to be marked in the Dolphins group.
        rule.asCoach().tap("Сегодня").see("Дельфины: отметить 1 человека", substring = true)
        // The shift cache keeps today's roster for work without a connection.
        val stored = java.io.File(rule.activity.filesDir, "session.preferences_pb")
        // Waits until the stored session file exists and contains the child's id, showing the
        // roster was cached.
        rule.until(20_000) { stored.exists() && "a-masha" in stored.readText() }
        // The roster must now open from the cache, with a no-connection notice.
        backend.table("coach_down") += obj()
        rule.tap("Открыть ведомость").see("Связи нет", substring = true).see("Маша Петрова")
    }

    @Test
    fun scheduleShowsTwoWeeksAndAnyDay() {
        rule.asCoach().tap("Моё расписание").see("Две недели вперёд", substring = true).coachScrollTo("18:00 · Акулы").see("18:00 · Акулы")
        // Picking another day returns to the two-week view, where another training can be opened.
        rule.coachScrollTo("Другой день").tap("Другой день").see("Две недели вперёд").coachScrollTo("17:00 · Дельфины")
        rule.tap("17:00 · Дельфины").see("Маша Петрова")
    }

    @Test
    fun markMadeWithoutConnectionIsQueuedAndSentLater() {
        todaysRoster()
        backend.table("coach_down") += obj()
        // The offline mark is shown as waiting to be sent and does not reach the backend.
        rule.coachTapFor("Маша Петрова", "Был").see("ждёт отправки")
        assertNull(markOf("a-masha"))
        // Restoring the connection lets the queue drain; the wait of 45 s exceeds the 30 s
        // interval.
        backend.table("coach_down").clear()
        // The queue is drained in the background (every 30 s).
        rule.until(45_000) { markOf("a-masha")?.str("status") == "attended" }
    }

    @Test
    fun warnedChildCameAnywayThenUnmarkedAndMedalGivenAndTakenBack() {
        todaysRoster().coachScrollTo("не придёт — Заболел").see("не придёт — Заболел", substring = true)
        // Marking a child who warned of absence asks for confirmation first.
        rule.coachTapFor("Вова Новиков", "Был").coachDialogTap("Был")
        rule.until(20_000) { markOf("a-vova")?.str("status") == "attended" }
        rule.coachTapFor("Вова Новиков", "Награда").coachDialogTap("Медаль за тренировку").see("медаль")
        val medal = backend.table("awards").single { it.str("athlete_id") == "a-vova" }
        assertEquals("attendance", medal.str("reason"))
        // The same award menu offers removing the medal.
        rule.coachTapFor("Вова Новиков", "Награда").coachDialogTap("Медаль за тренировку — снять")
        rule.until(20_000) { backend.table("awards").none { it.str("athlete_id") == "a-vova" } }
        // Tapping Был on a marked child offers Снять, which deletes the mark.
        rule.coachTapFor("Вова Новиков", "Был").coachDialogTap("Снять")
        rule.until(20_000) { markOf("a-vova") == null }
    }

    @Test
    fun commentOnATrainingReachesTheParent() {
        todaysRoster().coachTapFor("Маша Петрова", "+ комментарий")
        rule.type("Что сказать родителю", "Отлично плыл на спине").coachDialogTap("Сохранить")
        rule.see("Комментарий сохранён — родитель получит уведомление")
        // The comment is stored on the child's mark row.
        assertEquals("Отлично плыл на спине", markOf("a-masha")?.str("coach_comment"))
    }

    @Test
    fun markingAChildWithoutSubscriptionWarnsTheCoach() {
        rule.asCoach().tap("Моё расписание").coachScrollTo("Акулы").tap("18:00 · Акулы").see("Петя Петров")
        rule.coachTapFor("Петя Петров", "Не был").see("У ребёнка нет действующего абонемента", substring = true)
        // The mark is still stored as missed despite the warning.
        assertEquals("missed", backend.table("marks").single { it.str("session_id") == "ses-s-1" }.str("status"))
    }

    @Test
    fun unmarkingTakesBackTheTrainingsAwards() {
        todaysRoster().coachTapFor("Маша Петрова", "Был")
        rule.until(20_000) { markOf("a-masha") != null }
        rule.coachTapFor("Маша Петрова", "Награда").coachDialogTap("За старание").see("за старание")
        // Unmarking reports how many of that training's awards were removed, 1 here.
        rule.coachTapFor("Маша Петрова", "Был").coachDialogTap("Снять").see("Награды за эту тренировку сняты: 1.", substring = true)
        assertTrue(backend.table("awards").none { it.str("athlete_id") == "a-masha" })
    }

    @Test
    fun markOnACancelledTrainingIsDroppedWithAMessage() {
        todaysRoster()
        // The session is cancelled after the roster opened, so the button is still offered but the
        // mark is refused.
        backend.update("sessions", "ses-d-0", mapOf("status" to kotlinx.serialization.json.JsonPrimitive("canceled")))
        rule.coachTapFor("Маша Петрова", "Был").see("отметка не сохранилась", substring = true)
        assertNull(markOf("a-masha"))
    }
}
