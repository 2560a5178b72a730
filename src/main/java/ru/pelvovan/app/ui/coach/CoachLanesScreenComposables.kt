/*
 * Private LazyItemScope item lambdas for a coach's lane grid screen: a loading indicator and a
 * legend for the grid's cells.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

private val loadingLanesIndicator: @Composable LazyItemScope.() -> Unit = {
    Loading()
}

/**
 * The legend explains each kind of cell. A cell shows the code of the coach running the session,
 * and the coach's own sessions are filled denser and labelled with the group. Blue marks lane
 * bookings, and an empty cell is a free lane. The trailing Spacer sits in the same item, so the
 * text and the gap scroll together.
 */
private val laneHintText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "В клетке — шифр тренера, который ведёт тренировку. Ваши — залиты гуще и подписаны группой. Синим — бронь дорожек: ваша подписана названием и открывается нажатием. Пустая клетка — дорожка свободна.",
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 10.dp),
        color = Neutral700,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
    )
    Spacer(Modifier.height(24.dp))
}
