package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Neutral700

// Body of the support write dialog: a scrollable column with the recipients line,
// the message field, the delivery hint and the write error.
@Composable
private fun ColumnScope.supportWriteDialogBody(
    pair: Pair<*, String?>,
    state: SupportState,
    state1: MutableState<String>,
) {
    // Capped at 460 dp and scrollable, so a long message or error scrolls inside this column
    // instead of growing past that height.
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(
                rememberScrollState()
            ),
    ) {
        // Only the second element of the pair is read. When it is null, the recipients line is
        // skipped and the spacer below still keeps 8 dp above the field.
        val botName = pair.second
        if (botName != null) {
            Text(
                text = "Получат: $botName",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Every edit is written straight into state1, so the text lives as long as the caller's
        // state does.
        PoolField(
            value = state1.value,
            onValueChange = { state1.value = it },
            placeholder = "Например: завтра с 22:00 обновление приложения",
            singleLine = false,
            minLines = 3,
        )
        Text(
            text = "Придёт уведомлением и ляжет в их переписку с техподдержкой — там же они ответят.",
            modifier = Modifier.padding(top = 6.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // Shown only while writeError is non-null, below the hint.
        state.writeError?.let { err ->
            Text(
                err,
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFFB4462F),
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
