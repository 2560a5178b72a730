package ru.pelvovan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: App + MainActivity under Robolectric (the device) against the stand-in backend, then
 * a steps file stands for the person's hands. Lines: `type <label> = <text>`, `tap <text>` (or an
 * icon's description), `hold <text>` (a long press), `back`, `wait`, `shot <name>`; `#` starts a
 * comment. After each step the screen's texts are printed.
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
                "type" -> rule.type(rest.substringBefore(" = "), rest.substringAfter(" = "))
                "tap" -> rule.tap(rest)
                "hold" -> rule.target(rest).performTouchInput { longClick() }
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                "wait" -> repeat(20) { rule.waitForIdle(); Thread.sleep(50) }
                "shot" -> println("shot: " + rule.shot(rest).path)
                else -> error("unknown step: $line")
            }
            rule.waitForIdle()
            println("== $line\n" + rule.screenTexts().joinToString(" | "))
        }
    }
}
