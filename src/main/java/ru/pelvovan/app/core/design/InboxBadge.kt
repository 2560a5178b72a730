/*
 * Single shared Compose state value; any composable reading count recomposes on change.
 */
package ru.pelvovan.app.core.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Общий наблюдаемый счётчик инбокс-бейджа.
object InboxBadge {
    var count by mutableStateOf(0)
}
