package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

@Composable
private fun RosterGroupHeader(
    title: String,
    subtitle: String?,
    expanded: Boolean,
    onToggle: (() -> Unit)?,
) {
    // Заголовок группы, он же кнопка «свернуть/показать». Без onToggle --
    // неинтерактивный.
    val base = Modifier.fillMaxWidth()
    // Clickable goes before padding, so the padded area is tappable too. Without onToggle there is
    // no click handler or ripple at all.
    val interactive = if (onToggle != null) base.clickable(onClick = onToggle) else base
    Row(
        modifier = interactive.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight makes the title column take the width left after the label, so long titles wrap
        // instead of pushing the label off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = Ink, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            if (subtitle != null) {
                Text(subtitle, fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp)
            }
        }
        // Expanded only affects this label, so it is ignored when onToggle is null.
        if (onToggle != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                if (expanded) "свернуть" else "показать",
                fontSize = 13.sp,
                color = Neutral700,
                lineHeight = 18.sp,
            )
        }
    }
}
