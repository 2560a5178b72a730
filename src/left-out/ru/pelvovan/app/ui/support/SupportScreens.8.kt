/*
 * Emits a support thread's action buttons into a caller's FlowRow: an optional forward button,
 * then status buttons that report a status code through onSet. statusChips picks which buttons to
 * show from the current status and hands each status button to StatusButton, which applies the
 * shared enabled flag.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.SupportThreadStatus

/**
 * Кнопка «Вперёд» и кнопки статуса; при нехватке места переносятся на новую строку.
 */
@Composable
private fun FlowRowScope.statusChips(
    status: String?,
    canForward: Boolean,
    onForward: () -> Unit,
    enabled: Boolean,
    onSet: (String) -> Unit,
) {
    // The forward button ignores enabled, so it stays clickable while the status buttons are
    // disabled.
    if (canForward) {
        OutlinedButton(
            onClick = onForward,
            modifier = Modifier.heightIn(min = 44.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
        ) { Text("Вперёд") }
    }
    // A null status passes both checks, so both status buttons show; "closed" hides only this one,
    // which sends "in_progress".
    if (status != "closed") {
        StatusButton("взял", onClick = { onSet("in_progress") }, enabled = enabled)
    }
    // A thread that is already resolved gets no resolve button, while a closed thread still shows
    // it.
    if (status != "resolved") {
        StatusButton("решено", onClick = { onSet("resolved") }, enabled = enabled)
    }
}

@Composable
private fun StatusButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
) {
    // Uses the same 44.dp minimum height as the forward button, so every button in the row is at
    // least that tall.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.heightIn(min = 44.dp),
    ) { Text(label) }
}
