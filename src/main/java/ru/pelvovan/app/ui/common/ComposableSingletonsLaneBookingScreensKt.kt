package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700

/**
 * Shared stateless composable content used by the lane booking screens.
 */
internal object ComposableSingletonsLaneBookingScreensKt {

    /** Body of the lane booking confirmation dialog. */
    val confirmBookingDialogContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Дорожка будет официально занята в расписании чаши. Продолжить?",
            color = Ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Бронь увидят тренеры и администраторы в расписании чаши, семьи записанных детей — в приложении и кабинете, все — на сайте в «Занятости дорожек». Тренировку на эти дорожки в это время уже не поставить и не перенести.",
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }

    /** List item shown while bookings are loading. */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().height(120.dp)) {
            // The Box gives this list item a fixed full-width, 120 dp slot, so the row keeps that
            // height whatever size Loading() itself takes. Box places its child at the top start
            // unless Loading() positions itself inside the slot.
            Loading()
        }
    }

    /** List item shown when there are no bookings yet. */
    val emptyBookingsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "Броней пока нет",
            "Новая бронь — кнопкой «Продолжить» выше.",
        )
    }

    /** Bottom spacing at the end of the bookings list. */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(28.dp))
    }
}
