package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * Диалог дизайн-системы: заголовок, содержимое [content] и ряд кнопок [actions] внизу справа.
 * Тап мимо диалога и системный back вызывают [onDismiss].
 */
@Composable
fun PoolDialog(
    title: String,
    onDismiss: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { actions() }
        },
        title = {
            Text(title, color = Ink, fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
        },
        text = { Column(content = content) },
        shape = RoundedCornerShape(PoolCorner),
        containerColor = PoolCard,
        titleContentColor = Ink,
        textContentColor = Ink,
        // Окно по размеру содержимого меряется то по 320 dp, то по ширине экрана, и поле ввода
        // не даёт раскладке успокоиться: окно на весь экран, карточка не шире 320 dp.
        modifier = Modifier.widthIn(max = 320.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}
