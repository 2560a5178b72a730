package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.groupShortName
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.ui.common.RegisterSheet

// Ключ группы без тренера.
private const val NO_COACH = "none"

/**
 * Вкладка «Ведомость» администратора: ведомость выбранной группы за месяц, отрисованная общим
 * [RegisterSheet], данные даёт [AdminRegisterViewModel].
 *
 * Два ряда-фильтра друг под другом: сверху — «по тренерам», снизу — «по группам». Каждый
 * показывается только когда в нём больше одного пункта.
 */
@Composable
fun AdminRegisterScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    // viewModel keeps one instance per owner, so the initializer and pool.api are used only when
    // the model is first created.
    val model: AdminRegisterViewModel = viewModel(factory = viewModelFactory { initializer { AdminRegisterViewModel(pool.api) } })

    // Грузится при первом показе.
    LaunchedEffect(Unit) { model.open() }

    val groups = model.groups
    val ledger = model.register
    // Название месяца — с заглавной буквы.
    val month = monthTitle("${model.month}-01").replaceFirstChar { it.uppercase() }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = "Ведомость за месяц",
                subtitle = listOfNotNull(month, ledger?.group?.name).joinToString(" · "),
                onBack = onBack,
            )
        }

        // Фильтр по тренеру — только когда их больше одного. Первый пункт (null) — «Все тренеры».
        val coaches = groups.orEmpty().distinctBy { coachKey(it) }
        if (coaches.size > 1) {
            Row(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 4.dp)) {
                // The first group with a key supplies its label. For a NO_COACH key its name is
                // blank or null, so coachShort gives «Без тренера».
                val coachKeys = listOf<String?>(null) + coaches.map { coachKey(it) }
                PoolSegment(
                    items = coachKeys,
                    selected = model.coach,
                    label = { key -> if (key == null) "Все тренеры" else coachShort(coaches.firstOrNull { coachKey(it) == key }?.coachName) },
                    onSelect = model::pickCoach,
                )
            }
        }

        // Фильтр по группе — только когда показанных групп больше одной.
        val shown = model.shown
        if (shown != null && shown.size > 1) {
            Row(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 4.dp)) {
                // Короткое имя считают по именам всех показанных групп.
                val names = shown.map { it.name }
                PoolSegment(
                    items = shown,
                    selected = shown.firstOrNull { it.id == model.groupId },
                    label = { groupShortName(it.name, names) },
                    onSelect = { model.pick(it.id) },
                )
            }
        }

        // Без ведомости: загрузка, ошибка, пустой клуб или ожидание.
        when {
            // A loaded ledger wins over loading and error, so it stays on screen while either is
            // set.
            ledger != null -> RegisterSheet(
                register = ledger,
                month = model.month,
                onShiftMonth = model::shift,
                hint = "Отметки ставит тренер в ведомости тренировки — у бортика. Пустые клетки без отметки так и остаются «не отмечено».",
            )
            model.loading -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) { Loading() }
            model.error != null -> ErrorState(
                title = "Ведомость не загрузилась",
                text = model.error,
                onRetry = model::load,
            )
            // A null list means groups are not loaded yet. Only an empty list means the club has
            // none; otherwise the placeholder below is shown.
            groups != null && groups.isEmpty() -> EmptyState(
                title = "Групп пока нет",
                text = "Заведите её в разделе «Группы».",
            )
            else -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) { Loading() }
        }
    }
}

// Ключ тренера группы: id, иначе «name:» + имя, иначе NO_COACH.
fun coachKey(g: Group): String =
    g.coachId ?: g.coachName?.trim()?.takeIf { it.isNotEmpty() }?.let { "name:$it" } ?: NO_COACH

// Группы без тренера — в конце, остальные по имени тренера, затем по названию группы.
fun registerByCoach(list: List<Group>): List<Group> =
    list.sortedWith(
        compareBy<Group>(
            { coachKey(it) == NO_COACH },
            { (it.coachName ?: "").trim().lowercase() },
            { it.name.lowercase() },
        )
    )

// Подпись тренера для чипа; пустое имя — «Без тренера».
fun coachShort(name: String?): String = name.orEmpty().trim().ifEmpty { "Без тренера" }
