/*
 * Private composable lambdas for LazyItemScope list items: empty-state messages for a coach's list
 * of cash-fee events and children, plus two fixed 24.dp spacers.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

/**
 * Shown when there are no events whose fee is handed to the coach in cash.
 */
private val emptyEventsState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "Сейчас принимать нечего",
        text = "Здесь появятся мероприятия, взнос за которые сдают тренеру наличными.",
    )
}

private val spacerBeforeEvents: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

/**
 * Covers groups with no children at all; the text says a fee can be marked only for children of
 * the coach's own groups.
 */
private val emptyNoChildrenState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "В ваших группах пока нет детей",
        text = "Отмечать взнос можно только у детей своих групп.",
    )
}

/**
 * Unlike the no-children case, the groups do have children, but none matches the surname that was
 * entered.
 */
private val emptyNoMatchState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "Никого не нашлось",
        text = "В ваших группах нет ребёнка с такой фамилией.",
    )
}

private val spacerAfterEvents: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
