package ru.pelvovan.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AppPresence
import ru.pelvovan.app.data.remote.appPresence

/**
 * Строка присутствия человека:
 *  - via="app"  → «приложение <версия> · сегодня», для устаревшей версии — «старое приложение <версия>».
 *  - via="site" → «только сайт».
 *  - иначе → «давно не видели», если визит был, или «пока не заходили».
 */
fun appPresenceLabel(p: AppPresence, day: String = today()): PresenceLabel = when (p.via) {
    "app" -> {
        // A blank version counts as missing, giving plain "приложение" with no trailing space.
        val version = p.appVersion?.trim()?.takeIf { it.isNotEmpty() }
        // Outdated wins over the visit day, which is then never shown.
        if (p.outdated) {
            PresenceLabel(
                text = listOfNotNull("старое приложение", version).joinToString(" "),
                tone = PresenceTone.Outdated,
            )
        } else {
            // For example, version "2.1" seen today gives "приложение 2.1 · сегодня".
            val at = p.lastSeenAt?.let { seenDay(it, day) }
            PresenceLabel(
                text = listOfNotNull(listOfNotNull("приложение", version).joinToString(" "), at)
                    .joinToString(" · "),
                tone = PresenceTone.App,
            )
        }
    }
    "site" -> PresenceLabel("только сайт", PresenceTone.Quiet)
    else -> if (p.lastSeenAt != null) {
        PresenceLabel("давно не видели", PresenceTone.Quiet)
    } else {
        PresenceLabel("пока не заходили", PresenceTone.Quiet)
    }
}

/** День визита по таймстампу: «сегодня» / «вчера» / дата. Неразобранное поле не врёт. */
private fun seenDay(at: String, day: String): String? {
    // An unparsable timestamp yields null, so the label drops the day instead of showing a wrong
    // one.
    val d = poolDate(at) ?: return null
    return when (d) {
        day -> "сегодня"
        shiftDays(day, -1) -> "вчера"
        else -> formatDate(d)
    }
}

/** Строчка присутствия человека, цвет по тону метки. */
@Composable
fun AppPresenceLine(presence: AppPresence) {
    val label = appPresenceLabel(presence)
    Text(
        text = label.text,
        color = when (label.tone) {
            PresenceTone.App -> Cyan700
            PresenceTone.Outdated -> Magenta700
            PresenceTone.Quiet -> Neutral700
        },
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
}

/**
 * Держит актуальное присутствие `userId -> AppPresence`.
 * [refreshing] — пока обновляются данные экрана, не упираемся в сеть.
 */
@Composable
fun rememberAppPresence(refreshing: Boolean): Map<String, AppPresence> {
    val pool = LocalPool.current
    val state = remember { mutableStateOf<Map<String, AppPresence>>(emptyMap()) }
    LaunchedEffect(refreshing) {
        // While refreshing, no request is made; the effect restarts when the flag turns false, so
        // presence is fetched again after every refresh.
        if (refreshing) return@LaunchedEffect
        try {
            val s = appPresence(pool.api)
            // A not-ready answer clears the map rather than keeping old data; with duplicate
            // userId, associateBy keeps the last item.
            state.value = if (s.ready) s.items.associateBy { it.userId } else emptyMap()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Присутствие — фича не критичная: тихо оставляем прежнее значение.
        }
    }
    return state.value
}
