package ru.pelvovan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str

/** Rules the admin sections rest on: overlapping payments, a statement read twice, a title given twice, a taken lane. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class SectionsRulesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun files() {
        Robolectric.setupContentProvider(SectionFiles::class.java, SectionFiles.AUTHORITY)
    }

    private fun open(section: String) = rule.signIn("9000000003", "admin1").tap(section)

    private val monthLabel get() = listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")[poolDay().monthValue - 1] +
        " " + poolDay().year.toString().takeLast(2)



    @Test
    fun aTitleIsGivenOncePerSeason() {
        synchronized(backend) {
            backend.insert("marks", obj("session_id" to "ses-d-0", "athlete_id" to "a-masha", "status" to "attended"))
            backend.insert("hall", obj("nomination" to "attendance", "title" to "Самый преданный пловец", "season" to "${java.time.LocalDate.now().year}",
                "athlete_id" to "a-masha", "athlete_name" to "Маша Петрова"))
        }
        open("Зал славы").tap("Кандидаты").tap("Присвоить")
        rule.see("уже носит это звание", substring = true)
        assertEquals(1, sectionRows("hall").count { it.str("athlete_id") == "a-masha" && it.str("nomination") == "attendance" })
    }

}
