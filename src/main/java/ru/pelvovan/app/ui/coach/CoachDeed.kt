package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import ru.pelvovan.app.core.design.RowStatus

/** Запись ленты: статус, заголовок, текст, цитата и необязательные действия. */
internal class CoachDeed(
    val status: RowStatus,
    val title: String,
    val subtitle: String? = null,
    val note: String? = null,
    val actions: (@Composable RowScope.() -> Unit)? = null,
)
