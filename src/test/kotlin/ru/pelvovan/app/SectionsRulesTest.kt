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
    fun aMonthPaidMeanwhileIsPaidAgainOnlyWhenConfirmed() {
        open("Оплаты").see("ОПЛАТЫ ПО МЕСЯЦАМ")
        // While the grid is on screen, Маша's month gets paid elsewhere.
        val month = poolDay().withDayOfMonth(1).toString()
        synchronized(backend) { backend.insert("payments", obj("athlete_id" to "a-masha", "month" to month, "amount" to 4800, "method" to "qr")) }
        rule.tapCell("Маша Петрова", monthLabel).tap("Наличные").see("Месяц уже оплачен")
        assertEquals(1, sectionRows("payments").count { it.str("athlete_id") == "a-masha" })
        rule.tap("Добрал занятий").tapInDialog("Отметить")
        rule.waitState { sectionRows("payments").count { it.str("athlete_id") == "a-masha" && it.str("month") == month } == 2 }
        assertEquals("Добрал занятий", sectionRows("payments").last().str("overlap_reason"))
    }

    @Test
    fun aStatementReadTwiceIsNotBookedTwice() {
        open("Оплаты").see("ОПЛАТЫ ПО МЕСЯЦАМ")
        val file = "${poolDay()};6000;Оплата за Петров Петя\n".encodeToByteArray()
        rule.tap("Выбрать файл").pickInPicker("statement.csv", "text/csv", file)
        rule.see("проведено 1")
        rule.tap("Выбрать файл").pickInPicker("statement.csv", "text/csv", file)
        rule.see("уже было 1").see("проведено 0")
        assertEquals(1, sectionRows("payments").count { it.str("athlete_id") == "a-petya" })
    }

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

    @Test
    fun aGroupPutOnATakenLaneGoesToTheNearestFreeOne() {
        // Дельфины hold Tuesday 17:00 on lane 1; Акулы go there "to a free lane".
        open("Расписание чаши").tap("вт").tapCell("17:00", "дор. 1").see("Дорожка занята", substring = true)
        rule.tap("На свободную").tapInDialog("Акулы").tapInDialog("Поставить")
        rule.see("Дорожка 1 занята — поставили на 2", substring = true)
        rule.waitState {
            sectionRows("groups").first { it.str("id") == "g-sharks" }.toString().contains("\"lane\":2") &&
                sectionRows("sessions").any { it.str("group_id") == "g-sharks" && it.str("lane") == "2" && java.time.LocalDate.parse(it.str("date")).dayOfWeek.value == 2 }
        }
    }
}
