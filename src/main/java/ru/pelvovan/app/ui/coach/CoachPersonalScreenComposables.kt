package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Ink

/**
 * Explains what disconnecting does: outside records stop showing and must be confirmed there, and
 * reconnecting needs the key again.
 */
private val personalTrainingsNote: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "«Персональные тренировки» перестанут показывать записи из «Заботы», подтверждать их придётся в самой «Заботе». Подключить снова можно здесь же, вставив ключ.",
        color = Ink,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}
