package ru.pelvovan.app.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.PoolScreenPadding

// Tappable invite-link notice; calls the supplied click handler when tapped.
@Composable
fun AcceptInviteLink(onClick: () -> Unit) {
    // Modifier order matters: clickable comes before padding, so the horizontal gutter is tappable
    // too and the whole row width responds. heightIn is only a minimum, so the row grows if the
    // text wraps.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp) // лёгкая (не «кнопка») ссылка, но с нормальной зоной касания
            .clickable(onClick = onClick)
            .padding(horizontal = PoolScreenPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The underline and colour are what mark this as a link.
        Text(
            "Вам прислали ссылку-приглашение от другого родителя?",
            color = Cyan700,
            fontSize = 13.5.sp,
            textDecoration = TextDecoration.Underline,
            lineHeight = 18.sp,
        )
    }
}
