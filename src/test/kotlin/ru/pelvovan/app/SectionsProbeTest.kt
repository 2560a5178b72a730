package ru.pelvovan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SectionsProbeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun probe() {
        rule.signIn("9000000003", "admin1").tap("На обзвон").tap("Написать всем").see("Получателей:", substring = true)
        println("PROBE OK " + rule.screenTexts().take(5))
    }

    @Test fun plain() = probe()
    @Test @Config(qualifiers = "w411dp-h2400dp") fun w411() = probe()
    @Test @Config(qualifiers = "w480dp-h2400dp") fun w480() = probe()
}
