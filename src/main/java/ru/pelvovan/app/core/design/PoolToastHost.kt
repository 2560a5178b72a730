/*
 * Shows a short message at the bottom of the screen and asks the owner to clear it, either after
 * 3500 ms or when it is tapped. The host keeps no state of its own. The caller supplies the
 * message, and the message disappears only when the caller answers onDismiss by passing null.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Сколько висит тост, мс. */
private const val TOAST_MS = 3500L

/**
 * Всплывающее сообщение внизу экрана (ставится последним в Box экрана). Через несколько секунд
 * или по тапу вызывает [onDismiss]; экран тогда очищает сообщение.
 */
@Composable
fun PoolToastHost(message: String?, onDismiss: () -> Unit) {
    // An early return on null means LaunchedEffect never starts, so no timer runs while nothing is
    // shown.
    if (message == null) return
    // The effect is keyed on the text. A different message restarts the countdown, while the same
    // text keeps the running timer. Leaving composition cancels it.
    LaunchedEffect(message) {
        delay(TOAST_MS)
        onDismiss()
    }
    // This full-size box pins the message to the bottom, which is why the host has to be the last
    // child of the screen's Box.
    Box(
        Modifier.fillMaxSize().padding(horizontal = PoolScreenPadding, vertical = 24.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Text(
            message,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(PoolCorner))
                .background(Neutral900)
                .clickable(onClick = onDismiss)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = Paper,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}
