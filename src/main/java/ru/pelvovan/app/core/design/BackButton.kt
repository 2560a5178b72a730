/*
 * Renders a 36dp rounded back chip with an arrow icon and also intercepts the system back gesture,
 * routing both to the same onBack callback.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrow_left

/**
 * Кнопка «назад»: стрелка в скруглённом чипе 36dp + PoolBackHandler (системный back).
 * onBack вызывается и по клику, и по системному back.
 */
@Composable
fun BackButton(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Left at its default enabled state, so system back is captured for as long as this button
    // stays in the composition.
    PoolBackHandler(onBack = onBack)
    // Clip comes before clickable so the click feedback is bounded by the rounded corners.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription supplies the screen-reader label for this icon-only button.
        Icon(
            painter = painterResource(Res.drawable.ic_arrow_left),
            contentDescription = "Назад",
            modifier = Modifier.size(22.dp),
            tint = Cyan700,
        )
    }
}
