/*
 * Renders the admin money section from a single MoneyState and forwards every action to the caller
 * through callbacks, so the screen itself keeps no data of its own. It shows a title, then exactly
 * one of three views: loading, error or data. The data view stacks finance metrics, per-channel
 * payment meters, a price editor for the first plan, an optional attendance block, per-marketing
 * meters and the marketing reconciliation controls. The galleryBusy flag is shared by the price
 * editor and both reconciliation buttons and disables them while it is set.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral500
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Neutral800
import ru.pelvovan.app.core.design.neutral950
import ru.pelvovan.app.data.remote.PlanItem

/**
 * onIssueRefund receives the raw payment, an optional amount in kopecks and an optional reason,
 * plus success and error callbacks. It is passed unchanged to AttendanceBlock, which decides when
 * to call it.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun AdminMoneyScreen(
    onBack: () -> Unit,
    money: MoneyState,
    onRefresh: () -> Unit,
    onStartMarketingMix: () -> Unit,
    onRetryMarketingMix: () -> Unit,
    onUpdatePlanPrices: (planId: Int, price1: Int, priceFamily: Int) -> Unit,
    onUnpaidToggle: (openingId: Int?, nextPaid: Boolean) -> Unit,
    onIgnoreBreak: (attendanceId: Int) -> Unit,
    ignoredBreaks: Set<Int>,
    onSendMessage: suspend (userId: Int, text: String) -> Boolean,
    onIssueRefund: (
        AdminRawPayment,
        amountKop: Int?,
        reason: String?,
        onSuccess: (AdminRefundResult) -> Unit,
        onError: (String) -> Unit,
    ) -> Unit,
) {
    // Read once and reused for the title and the two money metric cards.
    val displayCurrency = money.displayCurrency
    // imePadding keeps the price fields lower in the column above the soft keyboard.
    Column(Modifier.imePadding()) {
        // Only the exact value "USD" adds the currency to the title. Any other value, including
        // null, gives the plain title.
        AdminSectionTitle(
            title = if (displayCurrency == "USD") "Деньги (USD)" else "Деньги",
            onBack = onBack,
        )
        // Branch order matters: a loading state hides any stale error or data, and an error hides
        // any data. With none of the three set, only the title is shown.
        when {
            money.loading -> Text(
                "Собираю KPI и оплаты…",
                color = Neutral500,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )

            // Inside this branch money.error is known to be non-null, so it is shown directly as
            // the message text.
            money.error != null -> Column {
                Text(
                    text = money.error,
                    color = Neutral800,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Retry reuses onRefresh, so recovering from an error follows the same path as a
                // normal reload.
                PoolButton(text = "Повторить", onClick = onRefresh, fullWidth = true)
            }

            money.data != null -> Column {
                Text(
                    "Деньги и маркетинг",
                    fontSize = 22.sp,
                    lineHeight = 27.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = neutral950,
                    letterSpacing = (-0.35).sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    money.data.financeNote,
                    color = Neutral500,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(14.dp))
                // Only the money metrics get displayCurrency. The paying count on the next card is
                // a plain number.
                AdminMetricCard("Договорной MRR", money.data.contractMrr, displayCurrency)
                Spacer(Modifier.height(10.dp))
                AdminMetricCard("Платящие без скидки", money.data.payingFull)
                Spacer(Modifier.height(10.dp))
                AdminMetricCard("Выручка / посещение", money.data.revisitPaid, displayCurrency)
                Spacer(Modifier.height(14.dp))
                SectionKicker("Источники прихода")
                // An empty channel list shows a placeholder. That check also guarantees maxOf
                // below always has at least one element and cannot throw.
                if (money.data.byChannel.isEmpty()) {
                    EmptyText("После оплат здесь появятся источники.")
                } else {
                    money.data.byChannel.forEachIndexed { index, channel ->
                        if (index > 0) Spacer(Modifier.height(8.dp))
                        // A num of "—" is treated as missing, so only the code is shown. Otherwise
                        // the label reads "code · num".
                        AdminReachMeter(
                            label = if (channel.num == "—") channel.code else "${channel.code} · ${channel.num}",
                            value = channel.den,
                            max = max(
                                1,
                                money.data.byChannel
                                    .maxOf { it.den }
                            ),
                            formatValue = { it.toString() },
                            caption = "оплат и поручительств",
                            marketing = true,
                        )
                    }
                }
                // Only the first plan in the breakdown is editable here. onSave looks the plan up
                // again at save time, so the id comes from the current breakdown rather than the
                // one captured when the block was composed.
                money.breakdown.firstOrNull()?.let { plan ->
                    PricesBlock(
                        plan = plan,
                        enabled = !money.galleryBusy,
                        onSave = { a, b ->
                            val item =
                                money.breakdown.firstOrNull()
                            if (item != null) onUpdatePlanPrices(item.id, a, b)
                        },
                    )
                }
                // Attendance is optional, and without it the block is omitted entirely.
                if (money.attendance != null) {
                    // Both break callbacks are wrapped in lambdas that only forward their
                    // arguments. onSendMessage and onIssueRefund are passed as they are.
                    AttendanceBlock(
                        data = money.attendance,
                        ignoredIds = ignoredBreaks,
                        onBreakAction = { openingId, nextPaid ->
                            onUnpaidToggle(openingId, nextPaid)
                        },
                        onBreakIgnore = { attendanceId ->
                            onIgnoreBreak(attendanceId)
                        },
                        onSendMessage = onSendMessage,
                        onIssueRefund = onIssueRefund,
                    )
                }
                Spacer(Modifier.height(16.dp))
                SectionKicker("Маркетинг кому обещали")
                // As with channels, the non-empty branch is what makes maxOf below safe.
                if (money.data.byMarketing.isEmpty()) {
                    EmptyText("После маркетинговой сверки здесь появятся обещания.")
                } else {
                    money.data.byMarketing.forEachIndexed { index, entry ->
                        if (index > 0) Spacer(Modifier.height(8.dp))
                        // Each entry is labelled with its code and scaled against the largest den
                        // among the marketing entries, with a floor of 1.
                        AdminReachMeter(
                            label = "Стоит ${entry.code}",
                            value = entry.den,
                            max = max(
                                1,
                                money.data.byMarketing
                                    .maxOf { it.den }
                            ),
                            formatValue = { it.toString() },
                            caption = "взрослых поручительств",
                            marketing = true,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // While galleryBusy is set, the label switches to a progress text and the button
                // is disabled, so a second reconciliation cannot be started from here.
                PoolButton(
                    text = if (money.galleryBusy) "Собираю черновик несовпадений…" else "Сверить маркетинг с платежами",
                    onClick = onStartMarketingMix,
                    variant = PoolButtonVariant.Secondary,
                    enabled = !money.galleryBusy,
                )
                // The retry button depends only on its flag, while the explanatory note below
                // appears only when a result text is present as well.
                if (money.showMarketingMixRetry) {
                    Spacer(Modifier.height(8.dp))
                    // This button shares the busy flag with the start button, so at most one of
                    // the two actions can be triggered at a time.
                    PoolButton(
                        text = "Повторить безопасную сверку",
                        onClick = onRetryMarketingMix,
                        variant = PoolButtonVariant.Secondary,
                        enabled = !money.galleryBusy,
                    )
                }
                // Inside let, money.marketingMixResult is known to be non-null, so it can be
                // passed straight to Text.
                money.marketingMixResult?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        money.marketingMixResult,
                        color = Neutral600,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                    // This explanatory note appears only when both a result text is present and
                    // the retry flag is set.
                    if (money.showMarketingMixRetry) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Черновик ещё не создан. Попробуйте повторить: если при первой попытке всколыхнулся источник, повтор на мгновение заморозит только безопасный анализ, отклики, создание черновика и публикацию.",
                            color = Neutral500,
                            fontSize = 12.5.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }
        }
    }
}
