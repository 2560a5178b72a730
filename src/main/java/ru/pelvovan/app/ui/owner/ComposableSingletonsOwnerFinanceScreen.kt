/*
 * Holds fixed composable lambdas for the owner finance screen: items for a lazy list
 * (LazyItemScope receivers) and one legend row for a flow row (FlowRowScope receiver). Each lambda
 * is created once as an object property, so every use shares the same instance. The header items
 * wrap their text in a Column with PoolScreenPadding on both sides.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Cyan400
import ru.pelvovan.app.core.design.Neutral400
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

// Static composable blocks of the owner finance screen that capture no state.
internal object ComposableSingletonsOwnerFinanceScreenKt {
    /**
     * List item that only adds a 28 dp vertical gap.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(28.dp))
    }
    /**
     * Chart legend: the Cyan400 swatch marks income and the Neutral400 swatch marks expenses.
     */
    internal val chartLegendRow: @Composable FlowRowScope.() -> Unit = {
        ChartLegend(Cyan400, "доход")
        ChartLegend(Neutral400, "расход")
    }
    /**
     * Empty-state item whose text says no expenses were entered for the period.
     */
    internal val noExpensesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState("Расходов не внесено", "За этот период бассейн ничего не тратил — или это ещё не записали")
    }
    internal val expensesHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("На что ушли деньги")
        }
    }
    internal val coachesHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Тренеры в деньгах")
            // Tells the reader where each coach figure comes from: income from sessions that
            // charged a pass, salary from the rate on the coach card, and paid from entered
            // expenses.
            Text(
                "Доход — по тренировкам, где списался абонемент. Зарплата считается по ставке из карточки тренера, выплачено — по внесённым расходам.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
    internal val churnHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Кто перестал ходить")
            // Defines "left" as attending last month but not once this month, judged from
            // attendance marks.
            Text(
                "«Ушли» — те, кто ходил в прошлом месяце и не пришёл в этом ни разу. Считается по отметкам посещаемости.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
