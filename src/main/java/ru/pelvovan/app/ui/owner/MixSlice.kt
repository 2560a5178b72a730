package ru.pelvovan.app.ui.owner

import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.data.remote.AnalyticsMixRow

/** A mix row with its assigned color. */
private data class MixSlice(
    val row: AnalyticsMixRow,
    val color: Color,
)
