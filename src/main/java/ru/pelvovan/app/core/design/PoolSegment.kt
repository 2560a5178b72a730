/*
 * Provides three selection controls. A generic segmented row turns each item into a tappable tab.
 * An index-based shortcut feeds list positions into that row with equal widths. A full-width radio
 * row can carry a hint, a nested widget and trailing content. The caller owns all selection state:
 * these composables only compare against the selected value and report taps through callbacks, and
 * they never store a choice.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Переключатель-сегменты: один из [items] выбран ([selected]), подпись — [label].
 * [eqWidth] — сегменты равной ширины, иначе по тексту с прокруткой вбок.
 * [roleColor] — свои цвета сегмента (фон, текст) или null.
 */
@Composable
fun <T> PoolSegment(
    items: List<T>,
    selected: T?,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    eqWidth: Boolean = false,
    roleColor: (T) -> Pair<Color, Color>? = { null },
) {
    // One shape is used for both clip and border, so segment backgrounds stay inside the rounded
    // outline.
    val shape = RoundedCornerShape(PoolCornerSmall)
    // Horizontal scrolling is attached only when segments size to their text. In equal-width mode
    // the segments share the row's width through weight instead.
    Row(
        modifier
            .clip(shape)
            .border(1.dp, Divider, shape)
            .then(if (eqWidth) Modifier else Modifier.horizontalScroll(rememberScrollState())),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection uses equality. Duplicate items are therefore highlighted together, and a
        // selected value equal to no item leaves every segment unselected.
        items.forEach { item ->
            val on = item == selected
            // A non-null colour pair fixes the background and text colour whether or not the item
            // is selected. In that case only the font weight shows which segment is chosen.
            val own = roleColor(item)
            // Role.Tab lets accessibility services announce each segment as a tab with its
            // selected state. A tap calls onSelect even when the item is already selected.
            Box(
                (if (eqWidth) Modifier.weight(1f) else Modifier)
                    .heightIn(min = 40.dp)
                    .background(own?.first ?: if (on) Cyan700 else PoolCard)
                    .selectable(selected = on, role = Role.Tab, onClick = { onSelect(item) })
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label(item),
                    color = own?.second ?: if (on) Paper else Ink,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Сегменты по номеру: [selected] — индекс выбранного из [options]. */
@Composable
fun PoolSegment(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Indices 0 to options.size minus 1 become the items, and the label reads options by index.
    // For example, with options [A, B, C] and selected 1, B is highlighted and a tap on C reports
    // 2. A selected value of -1 highlights nothing.
    PoolSegment(
        options.indices.toList(), selected, { options[it] }, onSelect,
        modifier, eqWidth = true,
    )
}

/**
 * Строка выбора с радиокнопкой: [title], под ним [hint] и [endWidget];
 * справа — [trailing]. Тап по строке вызывает [onClick].
 */
@Composable
fun PoolRadio(
    selected: Boolean,
    onClick: () -> Unit,
    title: String,
    hint: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    endWidget: (@Composable () -> Unit)? = null,
) {
    // The whole row is the selectable target with the radio role, so a tap on the title, the hint
    // or the empty space selects too.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Passing onClick as null keeps the radio from handling taps itself, which leaves the row
        // as the only click target.
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = Cyan700, unselectedColor = Neutral500),
        )
        Spacer(Modifier.width(8.dp))
        // Because the row aligns to the top, the 2 dp top padding shifts the text column down
        // relative to the radio.
        Column(Modifier.weight(1f).padding(top = 2.dp)) {
            Text(title, color = Ink, fontSize = 15.sp, lineHeight = 20.sp)
            if (hint != null) {
                Text(hint, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
            }
            // endWidget goes under the hint inside the text column, while trailing sits to the
            // right of the whole column.
            if (endWidget != null) {
                Spacer(Modifier.height(4.dp))
                endWidget()
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}
