package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Лейбл кнопки «Готово». */
private val doneLabel: @Composable RowScope.() -> Unit = { Text("Готово") }

/** Лейбл кнопки «Отмена». */
private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
