package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.GuardianAsked

@Composable
fun SecondParentAskHost(viewModel: ClientViewModel, state: ClientState) {
    // Nothing is shown while no request is selected.
    val ask = state.askAccessFor ?: return
    SecondParentAskDialog(
        match = ask.match,
        busy = state.guardianBusy,
        onAsk = { viewModel.askGuardianAccess(ask.requestId) },
        onClose = viewModel::closeAccessAsk,
    )
}

/**
 * Отправленные, но ещё не принятые запросы доступа — по ребёнку (1
 * запрос = 1 гвардиан). Активный запрос можно отменить, истёкший —
 * запросить ещё раз.
 */
fun LazyListScope.guardianAskedItems(
    asked: List<GuardianAsked>,
    busy: Boolean,
    /** Отменить ожидаемый запрос второго родителя (посланный, активный). */
    onCancel: (GuardianAsked) -> Unit,
    /** Перезапросить истёкший запрос. */
    onRenew: (GuardianAsked) -> Unit = {},
    /** Показывать кикер «Запрос доступа» над списком (даже при одном запросе). */
    kicker: Boolean = true,
) {
    // No requests adds no items at all, not even the kicker.
    if (asked.isEmpty()) return
    if (kicker) item("asked-kicker") {
        Column(
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
        ) {
            // Singular only for exactly one request.
            SectionKicker(
                if (asked.size == 1) "Запрос доступа" else "Запросы доступа",
            )
        }
    }
    for (guardian in asked) {
        // Keys must be unique within the list, so ids must not repeat in asked; the "asked-"
        // prefix keeps them apart from the kicker's key.
        item(key = "asked-" + guardian.id) {
            if (guardian.expired) {
                // Окно запроса истекло — предлагаем перезапросить.
                ExpiredAskRow(guardian, busy) { onRenew(guardian) }
                // Leaves only this item's lambda, so an expired request shows just the renew row
                // and the loop goes on.
                return@item
            }
            Column(
                modifier = Modifier.fillMaxWidth().poolBlock(),
            ) {
                // Текст сообщения родителю, а если его нет — общая фраза ожидания.
                val text = guardian.text?.takeIf { it.isNotBlank() }
                    ?: "Запрос доступа отправлен, ждём ответа."
                // Blank text is treated like null and gets the fallback phrase.
                Text(
                    text,
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                // Only present dates are kept: both give "отправлен X · ждём ответа до Y", one
                // gives that part alone, none gives an empty string.
                val meta = listOfNotNull(
                    guardian.createdAt?.let { "отправлен ${formatDate(it)}" },
                    guardian.expiresAt?.let { "ждём ответа до ${formatDate(it)}" },
                ).joinToString(" · ")
                // Empty meta, when neither date is set, falls back to the plain waiting phrase.
                NoteText(meta.ifBlank { "ждём ответа" }, color = Cyan700)
                // Пояснение: ребёнок не появляется в списке, пока
                // основной родитель не дал доступ.
                Text(
                    "Как только основной родитель даст доступ, ребёнок " +
                        "появится в вашем списке и придёт уведомление.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                // Отменить ожидаемый запрос.
                PoolButton(
                    "Отменить запрос",
                    onClick = { onCancel(guardian) },
                    variant = PoolButtonVariant.Ghost,
                    true,
                    enabled = !busy,
                    true,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
