package ru.pelvovan.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: App + MainActivity under Robolectric (the device) against the stand-in backend, then a
 * steps file stands for the person's hands. Lines: `type <label> = <text>` (an open dialog's own field
 * wins, its labelled one or else its first; a form is scrolled to the field; nothing after `=` empties
 * it), `tap <text>` (or an icon's description; of two such buttons the enabled one, a row before a
 * field holding the text), `hold <text>` (a long press), `link <words>` (a tap on the words inside a
 * longer text: a link), `back`, `wait` (the app's clock runs on two seconds: a toast goes by the
 * second wait), `shot <name>`; `#` starts a comment. After each step the screen's texts are printed.
 * Run: mvn -q test -Dtest=Start -Dsteps=start/client.steps
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun play() {
        val steps = File(System.getProperty("steps") ?: "start/client.steps").readLines()
        println("== start: ${backend.baseUrl}\n" + rule.screenTexts().joinToString(" | "))
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when (word) {
                "type" -> rule.enter(rest.substringBefore(" ="), rest.substringAfter(" =").removePrefix(" "))
                "tap" -> rule.tapEnabled(rest)
                "hold" -> rule.target(rest).performTouchInput { longClick() }
                "link" -> rule.tapWords(rest)
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                "wait" -> repeat(20) { rule.mainClock.advanceTimeBy(100); rule.waitForIdle(); Thread.sleep(50) }
                "shot" -> println("shot: " + rule.shot(rest).path)
                else -> error("unknown step: $line")
            }
            rule.waitForIdle()
            println("== $line\n" + rule.screenTexts().joinToString(" | "))
        }
    }
}

/** Types into [label]'s field: with a dialog open, its field with that label or else its first; a list is scrolled to it. */
private fun PoolRule.enter(label: String, text: String) {
    val inDialog = hasSetTextAction() and hasAnyAncestor(isDialog() or isPopup())
    val dialogFields = listOf(inDialog and hasText(label, substring = true), inDialog).map { onAllNodes(it) }
    val field = dialogFields.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }
        ?: find(label, substring = true).onAllNodes(hasSetTextAction() and hasText(label, substring = true))
    field.onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(text)
}

/**
 * Taps [text]'s target; when that one is disabled, or is a field holding the text just typed, and another
 * with the same text is an enabled button or row, that one.
 */
private fun PoolRule.tapEnabled(text: String) {
    val node = target(text)
    val others = onAllNodes(named(text, false) and hasClickAction() and isEnabled() and !hasSetTextAction())
    val config = node.fetchSemanticsNode().config
    if (SemanticsProperties.Disabled !in config && SemanticsActions.SetText !in config || others.fetchSemanticsNodes().isEmpty()) node.performClick()
    else others.onFirst().apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Taps the words [text] where they stand inside a longer text (a link in it). */
private fun PoolRule.tapWords(text: String) {
    val node = find(text, substring = true).onAllNodes(hasText(text, substring = true), true).onFirst()
    val layouts = mutableListOf<TextLayoutResult>()
    node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
    val layout = layouts.first()
    val middle = layout.layoutInput.text.text.indexOf(text) + text.length / 2
    node.performTouchInput { click(layout.getBoundingBox(middle).center) }
    waitForIdle()
}
