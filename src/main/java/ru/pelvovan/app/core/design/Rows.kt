/*
 * Collects small building blocks for lists. These are an inbox card with a status dot, texts and
 * optional actions; a thin progress bar; a round avatar showing an initial; and a square send
 * button. Each one draws from the shared palette and corner constants. The inbox card takes its
 * outline from status.Ink when highlighted and from PoolCardLine otherwise.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paper_plane_right

/**
 * Строка входящих: точка статуса, [title], под ним [subtitle] и цитата [note];
 * ниже — кнопки [action]. [highlighted] обводит карточку цветом статуса.
 */
@Composable
fun InboxRow(
    status: RowStatus,
    title: String,
    subtitle: String? = null,
    note: String? = null,
    highlighted: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    // Highlighting changes only the outline colour passed to poolBlock. The dot uses status.Ink in
    // both cases.
    Column(Modifier.fillMaxWidth().poolBlock(line = if (highlighted) status.Ink else PoolCardLine)) {
        Row(verticalAlignment = Alignment.Top) {
            // The row aligns children to the top, so the dot is pushed 7 dp down to sit beside the
            // title rather than at the card's top edge.
            Box(
                Modifier
                    .padding(top = 7.dp)
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(status.Ink),
            )
            Spacer(Modifier.width(11.dp))
            // weight(1f) makes long texts wrap in the space left after the dot and spacer, instead
            // of overflowing the card.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                if (subtitle != null) {
                    Text(subtitle, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
                if (note != null) {
                    Text(note, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, fontStyle = FontStyle.Italic)
                }
            }
        }
        // Actions sit below the whole row at full card width, not indented under the texts.
        if (action != null) {
            Spacer(Modifier.height(10.dp))
            action()
        }
    }
}

/** Тонкая полоса заполнения; [fraction] — доля от 0 до 1. */
@Composable
fun ThinProgressBar(fraction: Float, modifier: Modifier = Modifier) {
    // gapSize 0 and an empty stop indicator draw one continuous bar on the track, without the
    // Material3 gap and end dot.
    LinearProgressIndicator(
        progress = { fraction },
        modifier = modifier.fillMaxWidth().height(3.dp),
        color = Cyan700,
        trackColor = Neutral200,
        strokeCap = StrokeCap.Round,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}

/** Круглый аватар с первой буквой [name]. */
@Composable
fun AvatarInitial(name: String, size: Dp = 40.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Cyan100),
        contentAlignment = Alignment.Center,
    ) {
        // The name is trimmed before its first character is taken, so "  pool" shows "P", and a
        // blank name leaves the circle empty. The font size is 42% of the size: the default 40 dp
        // gives 16.8 sp.
        Text(
            name.trim().take(1).uppercase(),
            color = Cyan800,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Квадратная кнопка «отправить» рядом с полем ввода; [label] — её подпись для озвучки. */
@Composable
fun SendSquare(onClick: () -> Unit, enabled: Boolean, label: String = "Отправить") {
    // When disabled, the fill turns Neutral300 and clickable stops reacting. The label serves as
    // both the click label and the icon description for accessibility services.
    Box(
        Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(if (enabled) Cyan700 else Neutral300)
            .clickable(enabled = enabled, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(Res.drawable.ic_paper_plane_right),
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = Paper,
        )
    }
}
