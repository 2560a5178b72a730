/*
 * Renders one themed button by choosing a Material3 button type from the variant, then passing it
 * a colour, shape, padding, minimum height and label that are all worked out beforehand. The
 * destructive flag only swaps the accent tone. Each variant uses that tone differently: Primary
 * fills with it, Secondary uses it for text and border, and Ghost uses it for text only. The two
 * wrappers at the end fix the variant and pass through just the text, click handler and modifier,
 * so every other option keeps its default.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Кнопка дизайн-системы: Primary — заливка, Secondary — контур, Ghost — только текст.
 * [destructive] красит кнопку в Magenta700, [compact] — низкая кнопка с узкими полями,
 * [fullWidth] — на всю ширину, [icon] — значок перед текстом.
 */
@Composable
fun PoolButton(
    text: String,
    onClick: () -> Unit,
    variant: PoolButtonVariant = PoolButtonVariant.Primary,
    destructive: Boolean = false,
    enabled: Boolean = true,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    modifier: Modifier = Modifier,
    icon: DrawableResource? = null,
    maxLines: Int = 1,
) {
    // This single accent is shared by all three variants, so destructive recolours the fill, the
    // border or the text depending on the variant.
    val tone = if (destructive) Magenta700 else Cyan700
    val shape = RoundedCornerShape(PoolCornerSmall)
    // Compact mode shrinks padding, minimum height, icon size and font size together. Change them
    // as a set, or compact labels may crowd or clip.
    val padding = if (compact) PaddingValues(horizontal = 12.dp, vertical = 4.dp)
    else PaddingValues(horizontal = 18.dp, vertical = 10.dp)
    // Full width and the 36 dp or 44 dp minimum height are appended after the caller's modifier.
    val mod = modifier
        .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
        .heightIn(min = if (compact) 36.dp else 44.dp)
    // The label is built once and invoked inside whichever button the when picks, so every variant
    // shows the same icon-and-text content laid out in the button's row.
    val label: @Composable () -> Unit = {
        if (icon != null) {
            // The icon gets no content description, so screen readers announce only the text.
            Icon(painterResource(icon), null, Modifier.size(if (compact) 16.dp else 18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text,
            fontSize = if (compact) 13.5.sp else 15.sp,
            lineHeight = if (compact) 17.sp else 19.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // In each branch the positional arguments are onClick, modifier, enabled and shape, in that
    // order.
    when (variant) {
        PoolButtonVariant.Primary -> Button(
            onClick, mod, enabled, shape,
            ButtonDefaults.buttonColors(
                containerColor = tone, contentColor = Paper,
                disabledContainerColor = Neutral200, disabledContentColor = Neutral500,
            ),
            contentPadding = padding,
        ) { label() }
        // When the button is disabled, the border switches from the tone to Divider, so the
        // outline looks inactive along with the text.
        PoolButtonVariant.Secondary -> OutlinedButton(
            onClick, mod, enabled, shape,
            ButtonDefaults.outlinedButtonColors(
                containerColor = PoolCard, contentColor = tone, disabledContentColor = Neutral500,
            ),
            border = BorderStroke(1.dp, if (enabled) tone else Divider),
            contentPadding = padding,
        ) { label() }
        // Ghost sets no container colour, so only the text and icon carry the tone.
        PoolButtonVariant.Ghost -> TextButton(
            onClick, mod, enabled, shape,
            ButtonDefaults.textButtonColors(contentColor = tone, disabledContentColor = Neutral500),
            contentPadding = padding,
        ) { label() }
    }
}

/** Кнопка без фона: [PoolButton] в варианте Ghost. */
@Composable
fun PoolGhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    PoolButton(text, onClick, PoolButtonVariant.Ghost, modifier = modifier)

/** Контурная кнопка: [PoolButton] в варианте Secondary. */
@Composable
fun PoolOutlineButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    PoolButton(text, onClick, PoolButtonVariant.Secondary, modifier = modifier)
