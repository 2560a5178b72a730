package ru.pelvovan.app.ui.common

import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral300
import ru.pelvovan.app.core.design.neutral400

/** A roster-cell state: symbol, ink color and fill color. */
internal enum class Cell(val sym: String, val ink: Color, val fill: Color = Color.Transparent) {
    /**
     * Without a fill argument the cell background is transparent.
     */
    Attended("✓", ink),
    Missed("×", magenta700),
    /**
     * Same × as Missed; only the cyan ink tells them apart.
     */
    MissedExcused("×", cyan700),
    /**
     * No symbol, so only the neutral200 fill marks this cell.
     */
    Pending("", neutral400, neutral200),
    Future("·", neutral400),
    None("–", neutral300),
    /** Cyan × on a cyan tint. */
    Restored("×", cyan700, cyan100),
    /** Cyan × on a neutral tint. */
    Restoring("×", cyan700, neutral100),
}
