/*
 * Builds the swimmer's awards screen from ClientViewModel state. State is collected in a
 * lifecycle-aware way, awards are reloaded whenever the selected athlete changes, and a loading or
 * error view replaces the content until an awards snapshot exists. Once it does, one LazyColumn
 * lays out sections in a fixed order: balances, levels, progress goals, hall-of-fame titles, award
 * rules and history, and each section appears only when its data allows it. Private row
 * composables draw each entry, and awardName turns kind, reason and tier codes into the Russian
 * labels used in history rows.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.DrawableResource
import ru.pelvovan.app.core.design.AwardIcon
import ru.pelvovan.app.core.design.awardImage
import ru.pelvovan.app.core.design.awardImageByName
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.mascotImage
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.nominationImage
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ThinProgressBar
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.data.remote.AwardItem
import ru.pelvovan.app.data.remote.AwardLevel
import ru.pelvovan.app.data.remote.HallTitle

/**
 * «Успехи» пловца: балансы и ближайшие цели, уровни, зал славы,
 * правила выдачи наград и история награждений.
 */
@Composable
fun ClientAwardsScreen(viewModel: ClientViewModel, onBack: (() -> Unit)? = null) {
    // Collection runs only while the lifecycle is at least STARTED, so the screen stops reacting
    // to state while it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val awards = state.awards

    // Грузим награды при открытии и при смене выбранного пловца.
    LaunchedEffect(state.selected?.id) { viewModel.loadAwards() }

    // The guards run in order. General loading blocks the screen only before any athletes are
    // known, and awards loading blocks it only while no awards snapshot exists yet, so a reload
    // over existing awards keeps showing the previous data.
    if (state.loading && state.athletes.isEmpty()) {
        Loading(); return
    }
    if (state.awardsLoading && awards == null) {
        Loading(); return
    }
    // The error view appears only when there is no earlier snapshot to show, and its retry button
    // calls the same loadAwards used by the effect above.
    if (state.awardsFailed && awards == null) {
        ErrorState(
            "Успехи не загрузились",
            "Проверьте интернет и попробуйте ещё раз.",
            viewModel::loadAwards,
        )
        return
    }

    // True only for a loaded snapshot whose four counters are all zero. A null snapshot is not
    // treated as empty, so the "no awards yet" text is skipped and the balances simply show zeros.
    val empty = awards != null && awards.medals == 0 && awards.symbols == 0 && awards.cups == 0 && awards.trophies == 0
    val symbols = awards?.symbols ?: 0
    // The suns and mascot parts of the screen depend on this flag. With zero symbols they stay
    // hidden even when perMascot is positive.
    val sunsRule = symbols > 0

    // Pull-to-refresh reloads both the general client state and the awards, but the spinner
    // follows only state.loading.
    PoolRefreshBox(state.loading, { viewModel.refresh(); viewModel.loadAwards() }) {
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader("Успехи", subtitle = state.selected?.fullName, onBack = onBack)
            }
        }

        if (empty) {
            item {
                Text(
                    "Наград пока нет.",
                    modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                    color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                )
            }
        }

        // Балансы — крупно.
        item {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Medals and cups are always shown and fall back to 0 while awards are null. Count
                // dims them when the value is zero.
                Count(awards?.medals ?: 0, "медалей", awardImage(kind = "medal"))
                Count(awards?.cups ?: 0, "кубков", awardImage(kind = "cup", tier = "gold"))
                // Trophies appear only once at least one has been earned.
                if (awards != null && awards.trophies > 0)
                    Count(awards.trophies, "трофеев", awardImage(kind = "trophy"))
                if (awards != null && sunsRule) {
                    Count(awards.symbols, "солнышек", awardImage(kind = "symbol", tier = "sun"))
                    if (awards.mascotsDone > 0)
                        // The mascot picture is chosen by how many mascots are completed, so it
                        // changes as more are collected.
                        Count(awards.mascotsDone, "героев собрано", mascotImage(awards.mascotsDone))
                }
            }
        }

        // Уровень достижений — «на каком я сейчас как пловец».
        if (awards != null && awards.levels.isNotEmpty()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    SectionKicker("Уровень · ${awards.level}")
                    // With nextLevel set, the text names it, its rule (empty when null) and the
                    // cups still needed. With nextLevel null, it falls back to the top-level
                    // message.
                    val next = awards.nextLevel?.let { nxt ->
                        "Следующий — «$nxt»: ${awards.nextLevelRule ?: ""}. Осталось кубков: ${awards.cupsToNext}."
                    } ?: "Выше только новый сезон."
                    Text(next, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
                }
            }
            for (lvl in awards.levels) {
                // The item key comes from the level title, so titles must be unique within levels,
                // because duplicate LazyColumn keys throw at runtime.
                item(key = "level-${lvl.title}") { LevelRow(lvl) }
            }
        }

        // Прогресс-цели — только для реально действующих правил.
        val perCup = (awards?.perCup ?: 0).coerceAtLeast(0)
        // Shown only when a cup rule exists and the swimmer has at least one medal or cup.
        if (awards != null && perCup > 0 && (awards.medals > 0 || awards.cups > 0)) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    SectionKicker("До нового кубка")
                    Text(
                        "Осталось ${awards.toNextCup} — кубок появится сам",
                        color = Ink, fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The bar shows medals already counted toward the next cup. For example, 23
                    // medals with perCup 10 gives 23 % 10 = 3, so the fraction is 0.3. The "left"
                    // text uses the server's toNextCup instead.
                    ThinProgressBar(fraction = (awards.medals % perCup).toFloat() / perCup.toFloat())
                }
            }
        }
        val perMascot = (awards?.perMascot ?: 0).coerceAtLeast(0)
        // Requires both a positive perMascot and at least one symbol, the same gate used for the
        // suns balance.
        if (awards != null && perMascot > 0 && sunsRule) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    SectionKicker("Герой")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AwardIcon(mascotImage(awards.mascotsDone), 56.dp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                if (awards.mascotsDone > 0) "Собрано героев: ${awards.mascotsDone}" else "Герой не собран",
                                color = Ink, fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                "Частей: ${awards.mascotParts} из $perMascot",
                                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Fraction is parts over parts needed. For example, 3 parts with perMascot 5
                    // gives 0.6.
                    ThinProgressBar(fraction = awards.mascotParts.toFloat() / perMascot.toFloat())
                }
            }
        }

        // Зал славы — мои титулы.
        val mine = state.hall.filter { it.athleteId == state.selected?.id }
        if (mine.isNotEmpty()) {
            item { SectionKicker("Зал славы", Modifier.padding(horizontal = PoolScreenPadding)) }
            for (title in mine) {
                // Keyed by title id, so ids must be unique within the filtered list.
                item(key = "mine-${title.id}") { HallRow(title) }
            }
        }

        // Правила выдачи — когда и за что тренер выдаёт награду.
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Как получить награду")
                Text(
                    "Награды выдаёт тренер на тренировке",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                )
                Rule(awardImage(kind = "medal", reason = "attendance"), "Медаль за тренировку", "всем, кто был — ставится сама вместе с отметкой")
                Rule(awardImage(kind = "medal", reason = "discipline"), "Медаль за дисциплину", "другого вида, даёт тренер, когда считает нужным")
                Rule(awardImage(kind = "medal", reason = "effort"), "Медаль за старание", "за работу на тренировке — даже если ещё не получилось")
                Rule(awardImage(kind = "medal", reason = "progress"), "Новый навык", "медаль с названием навыка, который написал тренер")
                // Falls back to 10 only while awards are null. Otherwise the server's perCup is
                // shown as is, without the clamping used for the progress section.
                Rule(awardImage(kind = "cup", tier = "gold"), "Кубок", "${awards?.perCup ?: 10} медалей")
                Rule(awardImage(kind = "trophy"), "Трофей чемпиона", "${awards?.perTrophy ?: 10} кубков")
            }
        }

        // История награждений. Облака не показываем.
        val history = awards?.items.orEmpty().filterNot { it.kind == "cloud" }
        if (history.isNotEmpty()) {
            item { SectionKicker("История наград", Modifier.padding(horizontal = PoolScreenPadding)) }
            // Only the first 30 entries, in the order the server returned them, are rendered.
            for (award in history.take(30)) {
                item(key = "award-${award.id}") { AwardRow(award) }
            }
        }

        item { Spacer(Modifier.height(24.dp)) }
    }
    }
}

/**
 * A labelled counter with an optional icon. The icon's alpha defaults from the value, 1 when
 * positive and 0.55 at zero, and the number uses the theme's headlineMedium style.
 */
@Composable
private fun Count(value: Int, title: String, image: DrawableResource? = null,
                  alpha: Float = if (value > 0) 1f else 0.55f) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (image != null) {
            AwardIcon(image, 48.dp, alpha = alpha)
            Spacer(Modifier.height(4.dp))
        }
        Text(value.toString(), style = MaterialTheme.typography.headlineMedium)
        Text(title, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

// Плитка счётчика с картинкой.
@Composable
fun AwardCountTile(value: Int, title: String, image: DrawableResource) =
    Count(value, title, image)

/**
 * One line of the rules list. The text column takes the remaining width through weight, so long
 * descriptions wrap instead of pushing the row wider.
 */
@Composable
private fun Rule(image: DrawableResource, title: String, about: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AwardIcon(image, 24.dp)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Text(about, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * The reached flag drives both the title colour and the status word, so passed and locked levels
 * differ in two places at once.
 */
@Composable
private fun LevelRow(level: AwardLevel) {
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                level.title,
                color = if (level.reached) Ink else Neutral600,
                fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
            )
            Text(level.rule, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (level.reached) "пройдено" else "закрыто",
            color = if (level.reached) Ink else Neutral600,
            fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}

// Титул из зала славы. Иконка по имени; если имя неизвестно — по номинации.
@Composable
private fun HallRow(title: HallTitle) {
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AwardIcon(awardImageByName(title.icon) ?: nominationImage(title.nomination), 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title.title, color = Cyan700, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            // The group suffix is added only when groupName is non-null, giving "сезон X · group"
            // or just "сезон X".
            val group = title.groupName?.let { " · $it" }.orEmpty()
            Text("сезон ${title.season}$group", color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * Both the icon and the name come from kind, reason and tier. The note is passed to awardName and
 * is also shown below when not blank, so a progress medal shows the skill in its title and again
 * underneath.
 */
@Composable
private fun AwardRow(item: AwardItem) {
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        AwardIcon(awardImage(item.kind, item.reason, item.tier), 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                awardName(item.kind, item.reason, item.tier, item.note),
                color = Ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
            )
            // sessionDate is shown as the raw string from the item, with no formatting.
            item.sessionDate?.let { Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp) }
            item.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
    }
}

/**
 * Maps award codes to display names. Any kind other than cup, trophy, symbol or cloud falls
 * through to the medal branch. Unknown tiers default to bronze for cups and to a full sun for
 * symbols, so kind "cup" with tier null gives "Бронзовый кубок". A progress medal includes the
 * note when it is not blank and otherwise uses the generic skill label.
 */
fun awardName(kind: String, reason: String?, tier: String?, note: String? = null): String = when (kind) {
    "cup" -> when (tier) {
        "gold" -> "Золотой кубок"; "silver" -> "Серебряный кубок"; else -> "Бронзовый кубок"
    }
    "trophy" -> "Трофей чемпиона"
    "symbol" -> when (tier) {
        "cloud" -> "Тучка"; "half_sun" -> "Полусолнышко"; else -> "Солнышко"
    }
    "cloud" -> "Замечание тренера"
    else -> when (reason) {
        "progress" -> note?.takeIf { it.isNotBlank() }?.let { "Новый навык: $it" } ?: "Медаль за новый навык"
        "discipline" -> "Медаль за дисциплину"
        "effort" -> "Медаль за старание"
        else -> "Медаль за тренировку"
    }
}
