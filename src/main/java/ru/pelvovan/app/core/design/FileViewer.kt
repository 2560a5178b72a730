package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Лейбл кнопки «Закрыть». */
private val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

/** Лейбл кнопки «Открыть». */
private val openLabel: @Composable RowScope.() -> Unit = { Text("Открыть") }
