package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.MoneyCovered
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.ui.admin.kidNoText

private val GridRowHeight = 52.dp
private val GridHeadHeight = 28.dp
private val GridCellWidth = 46.dp
private val GridNameWidth = 158.dp

/** Таблица оплат: слева фиксированная колонка спортсменов, справа прокручиваемые
 *  по горизонтали месяцы с ячейками оплаты. */
@Composable
private fun MoneyGrid(
    months: List<String>,
    rows: List<MoneyRow>,
    now: String,
    enabled: Boolean,
    onPay: (MoneyRow, String) -> Unit,
    onUnpay: (MoneyRow, String) -> Unit,
    onGuess: (MoneyRow, String, MoneyGuess) -> Unit,
    onCovered: (MoneyRow, String, MoneyCovered) -> Unit = { _, _, _ -> },
) {
    val scroll = rememberScrollState()
    // Левая колонка ФИ фиксированная (шапка + имена); правая — список месяцев на
    // всю длину, уезжает целиком.
    Row(Modifier.fillMaxWidth()) {
        Column(Modifier.width(GridNameWidth).padding(start = PoolScreenPadding)) {
            // Ровно та высота, что у строки месяцев справа (GridHeadHeight), чтобы строки сошли.
            Box(Modifier.height(GridHeadHeight), contentAlignment = Alignment.CenterStart) {
                Text("Спортсмен", style = MaterialTheme.typography.labelSmall, color = Cyan700)
            }
            rows.forEach { r ->
                val middleName = r.athleteMiddleName?.trim()?.takeIf { it.isNotEmpty() }
                Column(Modifier.height(GridRowHeight).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    Text(
                        r.athleteName,
                        fontSize = if (middleName == null) 14.sp else 13.5.sp,
                        lineHeight = if (middleName == null) 18.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (middleName != null) {
                        Text(
                            middleName,
                            fontSize = 12.5.sp,
                            lineHeight = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        listOfNotNull(kidNoText(r.accountNo), r.groupName ?: "без группы").joinToString(" · "),
                        fontSize = if (middleName == null) 12.sp else 11.5.sp,
                        lineHeight = if (middleName == null) 15.sp else 14.sp,
                        color = Neutral700,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The scroll is on the whole column, so the month header and every row move together and
        // stay aligned.
        Column(Modifier.horizontalScroll(scroll).padding(end = PoolScreenPadding)) {
            // Шапка с короткими именами месяцев; текущий месяц подсвечен.
            Row(Modifier.height(GridHeadHeight), verticalAlignment = Alignment.CenterVertically) {
                months.forEach { m ->
                    Box(Modifier.width(GridCellWidth), contentAlignment = Alignment.Center) {
                        Text(
                            shortMonth(m),
                            fontSize = 11.sp, lineHeight = 14.sp,
                            fontWeight = if (m == now) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (m == now) Cyan700 else Neutral700,
                        )
                    }
                }
            }
            // Rows are drawn in the same order and at the same GridRowHeight as the name column,
            // so each name lines up with its cells.
            rows.forEach { r ->
                Row(Modifier.height(GridRowHeight), verticalAlignment = Alignment.CenterVertically) {
                    months.forEach { m ->
                        val cell = r.paid[m]
                        val g = r.pending[m]
                        val cov = r.covered[m]; val sv = r.settledVia[m]
                        val dg = r.debt[m]
                        val short = r.hostShort[m]
                        val billed = r.billed[m]
                        // Сумма для ячейки: недостача плюс внесённое, иначе начислено плюс
                        // внепериодный долг минус зачтённое.
                        val unsettled = when {
                            // A shortfall takes priority over billing: the paid amount plus the
                            // shortfall gives the full due, e.g. 1500.0 paid + 500.0 short =
                            // 2000.0.
                            short != null -> (cell?.amount ?: 0.0) + short
                            // Otherwise the billed amount plus any out-of-period debt, minus what
                            // was settled another way, e.g. 3000.0 + 500.0 − 1000.0 = 2500.0. With
                            // neither value the cell gets null.
                            billed != null -> billed + (dg?.outside ?: 0.0) - (sv?.amount ?: 0.0)
                            else -> null
                        }
                        PayCell(cell, unsettled, g, cov, enabled) {
                            // Одно действие на ячейку: снять оплату, разобрать ожидающую,
                            // открыть закрытый период или оплатить.
                            when {
                                // The order decides the tap: an existing payment is always removed
                                // first, even if a pending guess exists for that month.
                                cell != null -> onUnpay(r, m)
                                g != null -> onGuess(r, m, g)
                                // Only full coverage opens the covered action; partial coverage
                                // falls through to a normal payment.
                                cov != null && cov.full -> onCovered(r, m, cov)
                                else -> onPay(r, m)
                            }
                        }
                    }
                }
            }
        }
    }
}
