/*
 * Shows the client memo screen as a lazily laid-out column with a padded header, a memo body item
 * and bottom spacing. MEMO holds the memo text as styled strings covering health certificates, the
 * payment deadline, reporting a missed session, what to bring and arriving early. The system back
 * handler and the header's back control both receive the same onBack.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding

/**
 * Deep red used only to highlight the word for the current month in the payment rule.
 */
private val MemoRed = Color(0xFFB71C1C)

// ── Памятка ───────────────────────────────────────────────
internal val MEMO = listOf<AnnotatedString>(
    AnnotatedString("Детям до 12 лет — справка на энтеробиоз раз в три месяца, без неё в воду не пускают."),
    AnnotatedString("С 12 лет — справка о группе здоровья: допуск к воде появится, когда её проверит и примет администратор."),
    buildAnnotatedString {
        // The payment entry is built from three appended pieces so that only the middle word gets
        // red bold styling; the other entries are plain AnnotatedString values with no spans.
        append("Абонемент оплачивается до 5 числа ")
        withStyle(SpanStyle(color = MemoRed, fontWeight = FontWeight.Bold)) { append("текущего") }
        append(" месяца по квитанции из раздела «Квитанции»; оплата отмечается сама.")
    },
    AnnotatedString("Не сможете прийти — нажмите «Не придём» у тренировки, тренер увидит заранее. Восстановление — только по больничному. Заболели — приложите справку."),
    AnnotatedString("С собой: шапочка, очки, купальные принадлежности, сменная обувь, полотенце."),
    AnnotatedString("Приходите заранее, чтобы спокойно переодеться."),
)

@Composable
fun ClientMemoScreen(onBack: () -> Unit) {
    PoolBackHandler(onBack = onBack)
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The header sits in its own item with horizontal screen padding, because the LazyColumn
        // itself adds none.
        item {
            Column(
                modifier = Modifier.padding(horizontal = PoolScreenPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ScreenHeader("Памятка", "что взять с собой и как предупредить о пропуске", onBack)
            }
        }
        // The memo body is passed as a ready content lambda, memoBulletList, rather than as an
        // inline block.
        item(content = ComposableSingletonsClientMemoScreenKt.memoBulletList)
        item {
            // A fixed 24 dp gap keeps the last content from sitting flush with the bottom of the
            // list.
            Spacer(Modifier.height(24.dp))
        }
    }
}
