/*
 * Draws a horizontal row of small round beads, one for each lane, and fills only the bead whose
 * index matches active.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Дорожки бассейна бусинами: [count] штук, бусина [active] закрашена. */
@Composable
fun LaneBeads(active: Int, count: Int, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Indices run from 0 to count minus 1, so active 2 with count 4 fills the third bead. An
        // active value outside that range leaves every bead grey, and a count of 0 draws an empty
        // row.
        repeat(count) { i ->
            Box(Modifier.size(8.dp).background(if (i == active) Cyan700 else Neutral300, CircleShape))
        }
    }
}
