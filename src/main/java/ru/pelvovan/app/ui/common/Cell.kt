package ru.pelvovan.app.ui.common

import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral300
import ru.pelvovan.app.core.design.Neutral400

/** A roster-cell state: symbol, ink color and fill color. */
internal enum class Cell(val sym: String, val ink: Color, val fill: Color = Color.Transparent) {
    /**
     * Without a fill argument the cell background is transparent.
     */
    Attended("✓", Ink),
    Missed("×", Magenta700),
    /**
     * Same × as Missed; only the cyan ink tells them apart.
     */
    MissedExcused("×", Cyan700),
    /**
     * No symbol, so only the neutral200 fill marks this cell.
     */
    Pending("", Neutral400, Neutral200),
    Future("·", Neutral400),
    None("–", Neutral300),
    /** Cyan × on a cyan tint. */
    Restored("×", Cyan700, Cyan100),
    /** Cyan × on a neutral tint. */
    Restoring("×", Cyan700, Neutral100),
}
