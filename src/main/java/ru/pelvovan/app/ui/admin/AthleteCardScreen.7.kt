package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.Group

@Composable
private fun transferDialogContent(athleteName: String,
    birthYear: Int?,
    search: MutableState<String>,
    matches: List<Group>,
    allGroups: List<Group>,
    onPick: (Group) -> Unit,
    isByBirthYear: (Group) -> Boolean,
    poolDialog: ColumnScope) {
    // A null birthYear leaves the hint empty, so the sentence follows the name directly.
    val ageHint = if (birthYear == null) "" else ", $birthYear г. р."
    Text("$athleteName$ageHint. Запись в новую группу закрывает прежнюю — будущие тренировки переедут за ней.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
    Spacer(Modifier.height(10.dp))
    // Typing writes into the caller's state; matches arrive already chosen, so nothing is filtered
    // here.
    var search by search
    PoolField(search,
            {search = it},
            "Название или тренер")
    Spacer(Modifier.height(6.dp))
    // The height cap plus scrolling keeps a long list inside the dialog instead of stretching it.
    Column(modifier = Modifier.heightIn(max = 300.dp)
               .verticalScroll(rememberScrollState())) {
        // Separates "nothing loaded yet" from "the filter matched nothing".
        if (matches.isEmpty()) {
            Text(
                    if (allGroups.isEmpty()) "Группы ещё не загрузились" else "Ничего не нашлось",
                    color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // A group with free at zero or below gets no click handler and is greyed out, with "мест
        // нет" in magenta.
        matches.forEach {group ->
            val fits = group.free > 0
            // Only groups with free places can be picked
            Row(modifier = Modifier.fillMaxWidth()
                           .then(if (fits) Modifier.clickable {onPick(group)}
                              else Modifier).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(group.name,
                            color = if (fits) Ink else Neutral700,
                            fontSize = 15.sp,
                            lineHeight = 20.sp)
                    // Subtitle joins the non-null parts with " · "; a null or empty birthYears
                    // list drops its part. A coach, years [2012, 2013] and free 3 give "coach ·
                    // 2012, 2013 г. р. · свободно 3".
                    Text(listOfNotNull(group.coachName.
                            takeIf {!it.isNullOrBlank()} ?: "тренер не назначен",
                                    group.birthYears?.takeIf {it.isNotEmpty()}
                                            ?.joinToString(", ")?.let {"$it г. р."},
                                    if (fits) "свободно ${group.free}"
                                    else "мест нет").joinToString(" · "),
                            color = if (fits) Neutral700 else Magenta700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp)
                }
                // The badge shows whether or not the group has free places.
                if (isByBirthYear(group)) {
                    Spacer(Modifier.width(8.dp))
                    Text("по возрасту", color = Cyan700, fontSize = 12.5.sp,
                            lineHeight = 16.sp)
                }
            }
        }
    }
}
