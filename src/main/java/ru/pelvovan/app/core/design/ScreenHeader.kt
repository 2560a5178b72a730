/*
 * Builds the screen-top header and the list-section labels from Material 3 text and icons,
 * coloured with the design tokens Cyan700, Ink, Neutral700 and Divider. ScreenHeader puts an
 * optional back button, a text column and an optional avatar in one row. The avatar is read from
 * LocalScreenHeaderAvatar during composition, so it appears only under a provider that sets it.
 * FoldKicker keeps no expanded state of its own, so the caller must flip `expanded` inside
 * onToggle for the caret to turn.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right

/**
 * Шапка экрана: кнопка «назад» (если есть [onBack]), над заголовком — необязательная метка
 * [eyebrow], под ним — [subtitle]; справа — аватар из [LocalScreenHeaderAvatar].
 * Поля по бокам задаёт вызывающий.
 */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    eyebrow: String? = null,
    maxLines: Int = 1,
) {
    // Only vertical padding is set here, so the side margins come from the caller.
    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack, both the button and its 10.dp gap are left out, and the text starts at
        // the row's left edge.
        if (onBack != null) {
            BackButton(onBack)
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the column all the width left after the back button and the avatar. A
        // long title is then cut by maxLines with an ellipsis instead of pushing the avatar out of
        // the row.
        Column(Modifier.weight(1f)) {
            if (eyebrow != null) {
                Text(eyebrow.uppercase(), style = MaterialTheme.typography.labelSmall, color = Cyan700)
            }
            Text(
                title, color = Ink, fontSize = 24.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold,
                maxLines = maxLines, overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
        // When the composition local holds null, neither the spacer nor the avatar is drawn.
        LocalScreenHeaderAvatar.current?.let {
            Spacer(Modifier.width(10.dp))
            it()
        }
    }
}

/** Метка раздела капсом. */
@Composable
fun SectionKicker(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier.padding(top = 16.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = Cyan700,
    )
}

/**
 * Сворачиваемый раздел списка: метка, число [count] (если больше нуля), [hint] и стрелка.
 * Тап вызывает [onToggle]; [divider] — линия над меткой.
 */
@Composable
fun FoldKicker(
    text: String,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    hint: String? = null,
    divider: Boolean = true,
) {
    Column(Modifier.fillMaxWidth()) {
        if (divider) {
            // The divider uses the same PoolScreenPadding inset as the row below, so the line and
            // the label start at the same x.
            Box(Modifier.padding(horizontal = PoolScreenPadding).fillMaxWidth().height(1.dp).background(Divider))
        }
        // clickable comes before padding, so the whole padded row, including the 12.dp above and
        // below, is the tap target.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle)
                .padding(horizontal = PoolScreenPadding, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text.uppercase(), style = MaterialTheme.typography.labelSmall, color = Cyan700)
            // Zero or a negative count shows no number; count = 3 shows "3".
            if (count > 0) {
                Text("$count", style = MaterialTheme.typography.labelSmall, color = Neutral700)
            }
            if (hint != null) {
                Text(hint, fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700)
            }
            // The weighted spacer takes the free width and pushes the caret to the right edge.
            Spacer(Modifier.weight(1f))
            // The caret is turned 90° when expanded and 0° when collapsed. contentDescription
            // names the action the next tap performs.
            Icon(
                painterResource(Res.drawable.ic_caret_right),
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.size(16.dp).rotate(if (expanded) 90f else 0f),
                tint = Cyan700,
            )
        }
    }
}
