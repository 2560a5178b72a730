package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity

/**
 * Когда поднимается клавиатура, список прокручивается к элементу [index] (если [index] > 0),
 * чтобы последнее сообщение не оказалось под ней. Прокрутка без анимации.
 */
@Composable
fun ChatKeepsLastVisible(listState: LazyListState, index: Int) {
    // The Boolean key restarts the effect only when the keyboard shows or hides, not on every
    // inset step.
    val keyboard = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    LaunchedEffect(keyboard) {
        // Later index changes with the keyboard open don't scroll.
        if (keyboard && index > 0) listState.scrollToItem(index)
    }
}
