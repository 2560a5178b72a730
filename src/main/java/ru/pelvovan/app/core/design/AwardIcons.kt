/*
 * Maps award, nomination and mascot identifiers to drawable resources and draws a chosen one as a
 * fixed-size image. awardImage resolves by kind first, consulting tier only for cup and symbol and
 * reason only in the medal fallback. Any unknown or null value therefore lands on a default: a
 * gold cup, a sun, or the attendance medal. nominationImage falls back to the trophy, while
 * awardImageByName returns null for an unrecognised resource name and leaves the fallback to the
 * caller. Whatever these helpers return is handed to AwardIcon, which only sizes, fades and paints
 * it.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.cloud_behaviour
import ru.pelvovan.app.resources.cup_bronze
import ru.pelvovan.app.resources.cup_gold
import ru.pelvovan.app.resources.cup_silver
import ru.pelvovan.app.resources.mascot_bear
import ru.pelvovan.app.resources.mascot_dolphin
import ru.pelvovan.app.resources.mascot_elephant
import ru.pelvovan.app.resources.medal_attendance
import ru.pelvovan.app.resources.medal_discipline
import ru.pelvovan.app.resources.medal_effort
import ru.pelvovan.app.resources.medal_progress
import ru.pelvovan.app.resources.nomination_breakthrough
import ru.pelvovan.app.resources.nomination_iron_will
import ru.pelvovan.app.resources.nomination_king_of_start
import ru.pelvovan.app.resources.nomination_team_soul
import ru.pelvovan.app.resources.symbol_cloud
import ru.pelvovan.app.resources.symbol_half_sun
import ru.pelvovan.app.resources.symbol_sun
import ru.pelvovan.app.resources.trophy

/**
 * Иллюстрация награды по таксономии «kind:reason[:tier]»:
 *   trophy · cup:gold|silver|bronze · symbol:sun|half_sun|cloud · cloud (поведение)
 *   · иначе medal по reason: attendance|progress|discipline|effort.
 * Неизвестный reason → medal_attendance.
 */
fun awardImage(kind: String, reason: String? = null, tier: String? = null): DrawableResource = when (kind) {
    "trophy" -> Res.drawable.trophy
    "cup" -> when (tier) {
        "silver" -> Res.drawable.cup_silver
        "bronze" -> Res.drawable.cup_bronze
        else -> Res.drawable.cup_gold
    }
    "symbol" -> when (tier) {
        "half_sun" -> Res.drawable.symbol_half_sun
        "cloud" -> Res.drawable.symbol_cloud
        else -> Res.drawable.symbol_sun
    }
    "cloud" -> Res.drawable.cloud_behaviour
    else -> when (reason) {
        "progress" -> Res.drawable.medal_progress
        "discipline" -> Res.drawable.medal_discipline
        "effort" -> Res.drawable.medal_effort
        else -> Res.drawable.medal_attendance
    }
}

/**
 * Иллюстрации номинаций:
 *   king_of_start → nomination_king_of_start
 *   breakthrough  → nomination_breakthrough
 *   team_soul     → nomination_team_soul
 *   will_of_iron  → nomination_iron_will
 * Неизвестный code → trophy.
 */
fun nominationImage(code: String?): DrawableResource = when (code) {
    "king_of_start" -> Res.drawable.nomination_king_of_start
    "breakthrough" -> Res.drawable.nomination_breakthrough
    "team_soul" -> Res.drawable.nomination_team_soul
    "will_of_iron" -> Res.drawable.nomination_iron_will
    else -> Res.drawable.trophy
}

/**
 * Иллюстрация по имени ресурса. Неизвестное имя → null
 * (вызывающий может откатиться к [awardImage]).
 */
fun awardImageByName(name: String?): DrawableResource? = when (name) {
    "medal_attendance" -> Res.drawable.medal_attendance
    "medal_discipline" -> Res.drawable.medal_discipline
    "medal_effort" -> Res.drawable.medal_effort
    "medal_progress" -> Res.drawable.medal_progress
    "cup_bronze" -> Res.drawable.cup_bronze
    "cup_silver" -> Res.drawable.cup_silver
    "cup_gold" -> Res.drawable.cup_gold
    "symbol_sun" -> Res.drawable.symbol_sun
    "symbol_half_sun" -> Res.drawable.symbol_half_sun
    "symbol_cloud" -> Res.drawable.symbol_cloud
    "trophy" -> Res.drawable.trophy
    "cloud_behaviour" -> Res.drawable.cloud_behaviour
    "nomination_king_of_start" -> Res.drawable.nomination_king_of_start
    "nomination_team_soul" -> Res.drawable.nomination_team_soul
    "nomination_breakthrough" -> Res.drawable.nomination_breakthrough
    "nomination_iron_will" -> Res.drawable.nomination_iron_will
    // Маскоты — те же, что в MASCOTS ниже.
    "mascot_dolphin" -> Res.drawable.mascot_dolphin
    "mascot_bear" -> Res.drawable.mascot_bear
    "mascot_elephant" -> Res.drawable.mascot_elephant
    else -> null
}

// Маскоты по очереди: дельфин, мишка, слоник.
private val MASCOTS = listOf(Res.drawable.mascot_dolphin, Res.drawable.mascot_bear, Res.drawable.mascot_elephant)

/**
 * Picks a mascot cyclically by done, in list order dolphin, bear, elephant. Kotlin's % keeps the
 * sign of the dividend, so done % 3 lies in -2..2. Adding the list size and taking the remainder
 * again maps every Int into 0..2 without overflow. For example, done = 4 gives 4 % 3 = 1, then (1
 * + 3) % 3 = 1, the bear; done = -1 gives -1, then (-1 + 3) % 3 = 2, the elephant; done = 0 gives
 * the dolphin. Reordering MASCOTS changes which count gets which mascot.
 */
fun mascotImage(done: Int): DrawableResource = MASCOTS[(done % MASCOTS.size + MASCOTS.size) % MASCOTS.size]

/**
 * Спрайт-иконка наградного бейджа. Вызывающий передаёт готовый [awardImage]-спрайт.
 */
@Composable
fun AwardIcon(image: DrawableResource, size: Dp = 24.dp, modifier: Modifier = Modifier, alpha: Float = 1f) {
    // contentDescription=null: декоративная иллюстрация.
    Image(painter = painterResource(image), contentDescription = null, modifier = modifier.size(size), alpha = alpha)
}
