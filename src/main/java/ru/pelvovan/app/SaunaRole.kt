package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import ru.pelvovan.app.ui.admin.sections.AdminSection
import ru.pelvovan.app.ui.client.PushTap
import ru.pelvovan.app.ui.settings.roleTitle

const val SAUNA_PUSH = "sauna_request"

/** Заголовок раздела сауны — ключ в счётчиках плиток. */
val SAUNA_TITLE = AdminSection.Sauna.title

private val SaunaRed = Color(0xFFE53935)
private val SaunaRedDeep = Color(0xFFB71C1C)
private val SaunaBlue = Color(0xFF2F7BE0)
private val SaunaBlueDeep = Color(0xFF1D63C9)

/**
 * Пульсация плитки сауны: красная пара цветов при свежих заявках, синяя — при
 * ожидающих, иначе null.
 */
fun saunaPulse(red: Boolean, blue: Boolean): Pair<Color, Color>? = when {
    // Red is checked first, so fresh requests win over waiting ones when both counts are set.
    red -> SaunaRed to SaunaRedDeep
    blue -> SaunaBlue to SaunaBlueDeep
    else -> null
}

/**
 * Надпись к плитке роли со счётчиком свежих заявок сауны и пульсация для неё.
 * Счётчики берутся из TileFreshViewModel.
 */
@Composable
fun saunaRoleLook(): Pair<(String) -> String, (String) -> Pair<Color, Color>?> {
    val vm = poolViewModel { TileFreshViewModel(it.api) }
    val freshMap by vm.fresh.collectAsState()
    val waitingMap by vm.waiting.collectAsState()
    // A missing sauna key counts as zero fresh requests.
    val n = freshMap[SAUNA_TITLE] ?: 0
    val fresh = n > 0
    val pulse = saunaPulse(fresh, (waitingMap[SAUNA_TITLE] ?: 0) > 0)
    // Keyed on n, so the label function is rebuilt only when the fresh count changes; with n = 3
    // the sauna tile reads roleTitle("sauna") + " · 3".
    val title = remember(n) {
        { role: String -> if (role == "sauna" && n > 0) "${roleTitle(role)} · $n" else roleTitle(role) }
    }
    val setPulse = remember(pulse) {
        { role: String -> if (role == "sauna") pulse else null }
    }
    return title to setPulse
}

/**
 * Тап по пушу о заявке на сауну вызывает go; тип тапа при этом снимается из PushTap.
 */
@Composable
fun OpenSaunaOnPush(go: () -> Unit) {
    val tapped by PushTap.type.collectAsState()
    LaunchedEffect(tapped) {
        if (tapped == SAUNA_PUSH) {
            // Consuming first resets the tap type, so a later sauna push changes the key and runs
            // this effect again.
            PushTap.consume()
            go()
        }
    }
}
