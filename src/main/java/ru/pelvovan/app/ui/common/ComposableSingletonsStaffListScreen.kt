/*
 * Holds two composable lazy-list item lambdas as object fields, so every caller reuses one
 * instance: an empty-staff message and a bottom gap.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

/**
 * Лямбды элементов списка персонала: пустое состояние и нижний отступ.
 */
internal object ComposableSingletonsStaffListScreen {

    /**
     * Meant to be shown as a single list item when the staff list is empty.
     */
    val emptyStateLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Персонала нет",
            text = "Тренеров и администраторов заводит владелец.",
        )
    }

    /**
     * Adds a fixed 24 dp vertical gap as its own list item.
     */
    val spacerLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}
