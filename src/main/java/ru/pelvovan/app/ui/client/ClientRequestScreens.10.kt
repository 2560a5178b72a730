package ru.pelvovan.app.ui.client

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.getInk
import ru.pelvovan.app.data.remote.Group

private const val OTHER_KEY = "other"

// Направление записи по группе: её дисциплина, если она есть среди направлений записи,
// иначе всё уходит в «other».
private fun directionOf(group: Group): String =
    group.discipline?.takeIf { key -> SIGNUP_DIRECTIONS.any { it.first == key } } ?: OTHER_KEY

/**
 * The "other" bucket comes last, and directions without groups are dropped. For example, groups
 * with a null discipline or an unlisted one all count under "other".
 */
private fun signupDirections(groups: List<Group>): List<SignupDirection> =
    (SIGNUP_DIRECTIONS + (OTHER_KEY to "Другие группы")).map { (key, label) ->
        SignupDirection(key, label, groups.count { directionOf(it) == key })
    }.filter { it.count > 0 }

// Варианты выбора группы. Строки идут по ключу `id`, а не по позиции в списке.
// Если хоть у одной группы есть разметка fits, список разносится на две ветки:
// подходящие и остальные, каждая со своим заголовком.
private fun LazyListScope.groupChoices(
    groups: List<Group>,
    selectedId: String?,
    keyPrefix: String,
    onPick: (String) -> Unit,
) {
    fun rows(list: List<Group>) {
        for (g in list) {
            // The prefix keeps these keys apart from other items in the same list. Two groups with
            // one id in a single call would produce duplicate keys, which Compose rejects.
            item(key = "$keyPrefix-${g.id}") {
                GroupRadio(
                    group = g,
                    selected = selectedId == g.id,
                    onClick = remember(onPick, g) { { onPick(g.id) } },
                )
            }
        }
    }

    // Без разметки fits — выбор без веток.
    val sectioned = groups.any { it.fits != null }
    if (!sectioned) {
        rows(groups)
        return
    }
    // A null fits counts as accessible, so only groups explicitly marked false go under the second
    // header.
    val accessible = groups.filter { it.fits != false }
    val inaccessible = groups.filter { it.fits == false }
    if (accessible.isNotEmpty()) {
        item(key = "$keyPrefix-fits") { SectionGroupHeader("ДОСТУПНЫ ВАМ") }
        rows(accessible)
    }
    if (inaccessible.isNotEmpty()) {
        item(key = "$keyPrefix-others") { SectionGroupHeader("ДОСТУПНЫ ДРУГИЕ ГРУППЫ") }
        rows(inaccessible)
    }
}

// Строка выбора группы: тренер, расписание и дорожка первого занятия в подписи,
// число свободных мест справа. Тег с условием набора показывается только у групп,
// которые ученику не подходят.
@Composable
private fun GroupRadio(group: Group, selected: Boolean, onClick: () -> Unit) {
    // A tag appears only when fits is exactly false, so unmarked groups never get one.
    val intake = group.intake?.takeIf { group.fits == false }
    val fitTag: (@Composable () -> Unit)? =
        if (intake == null) null else {
            { Tag(intake, RowStatus.Info) }
        }
    PoolRadio(
        selected,
        onClick,
        group.name,
        listOfNotNull(
            group.coachName,
            scheduleText(group),
            group.slots.orEmpty().firstOrNull()?.lane?.let { "дорожка $it" },
        ).joinToString(" · "),
        {
            Text(
                text = if (group.free > 0) "свободно ${group.free}" else "мест нет",
                color = if (group.free > 0) Cyan700 else getInk(RowStatus.Crit),
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        },
        endWidget = fitTag,
    )
}
