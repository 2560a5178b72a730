/*
 * Renders a modal dialog for uploading one copy of a given document kind into an athlete's file.
 * The chosen file lives only in this composable's state, filled by FilePickBlock, and the upload
 * button passes kind and file to onSend. The caller owns busy: while it is true, closing and both
 * buttons are blocked and a progress row is shown. Notes in the body come from paper and say
 * whether an existing copy will be replaced or kept, and whether the contract still needs another
 * kind.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.PapersResponse

/**
 * Диалог загрузки копии документа в дело спортсмена: файл выбирается
 * через FilePickBlock и отправляется через [onSend].
 */
@Composable
fun PaperDialog(
    paper: PapersResponse,
    kind: String,
    athleteName: String,
    busy: Boolean,
    onSend: (kind: String, picked: PickedFile) -> Unit,
    onClose: () -> Unit,
) {
    // Starts as null, so upload stays disabled until a file is chosen; the value survives
    // recomposition but not removal of the dialog.
    var picked by remember { mutableStateOf<PickedFile?>(null) }
    val title = paper.titleOf(kind)

    // Во время отправки закрыть нельзя.
    val closeGuarded = remember(onClose, busy) { { if (!busy) onClose() } }
    // Outside dismissal goes through closeGuarded, which ignores requests while busy, but the
    // Cancel button calls onClose directly and relies on enabled = !busy. The send lambda reads
    // picked through its state delegate at click time, so picked need not be a remember key, and
    // it does nothing when no file is chosen.
    PoolDialog(
        title = title,
        onDismiss = closeGuarded,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
            )
            val sendLabel = if (busy) "Загружаю…" else "Загрузить"
            val send = remember(onSend, kind) {
                { picked?.let { onSend(kind, it) }; Unit }
            }
            PoolButton(
                text = sendLabel,
                onClick = send,
                enabled = picked != null && !busy,
            )
        },
    ) {
        DialogText(
            "$athleteName · бассейн хранит копию в деле: по ней оформляют договор. " +
                "Приносить бумагу не нужно — подойдёт фотография с телефона или PDF.",
            color = Neutral700,
        )
        // Копия этого же вида: новый файл её заменит.
        val same = paper.copyOf(kind)
        // Первая копия другого вида с вложением: она останется.
        val other = paper.items.firstOrNull { it.kind != kind && it.attachmentId != null }
        // The replacement note takes precedence: the note about another kind appears only when no
        // copy of this kind exists.
        if (same != null) {
            // A null createdAt gives an empty suffix, so the sentence goes straight from the word
            // for copy to the dash.
            val date = same.createdAt?.let { " от ${formatDate(it)}" }.orEmpty()
            Spacer(Modifier.height(8.dp))
            DialogText(
                "Сейчас в деле копия$date — новый файл её заменит.",
                color = Neutral700,
            )
        } else if (other != null) {
            val otherAt = other.createdAt?.let { " от ${formatDate(it)}" }.orEmpty()
            // Без заголовка берём название вида.
            val otherKind = other.title.ifBlank { paper.titleOf(other.kind) }
            // Lowercases only the first character so the kind name reads mid-sentence, e.g.
            // "Паспорт" becomes "паспорт".
            val otherKindLower = otherKind.replaceFirstChar { it.lowercase() }
            // Если загружается требуемый к договору вид, напоминаем о нём.
            val hint = if (kind == paper.required) {
                " К договору нужна ещё одна: ${title.replaceFirstChar { it.lowercase() }}."
            } else {
                ""
            }
            Spacer(Modifier.height(8.dp))
            DialogText("Сейчас в деле: $otherKindLower$otherAt — эта копия останется.$hint", color = Neutral700)
        }
        // This check does not depend on the branches above, so its note can appear together with
        // either of them.
        if (kind == "birth_certificate" && paper.required == "passport" &&
            // Паспорт уже в деле — просить приложить его снова незачем.
            !paper.hasRequired
        ) {
            Spacer(Modifier.height(8.dp))
            DialogText(
                "Когда паспорт будет готов, приложите и его — к договору бассейну нужен паспорт.",
                color = Neutral700,
            )
        }
        Spacer(Modifier.height(14.dp))
        // onPicked is remembered without keys because it only writes picked; choosing again
        // overwrites the previous file.
        FilePickBlock(
            file = picked,
            busy = busy,
            onPicked = remember { { p: PickedFile -> picked = p } },
        )
        // Shown alongside the button label change for as long as busy stays true.
        if (busy) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Cyan,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Загружаю копию, не закрывайте окно",
                    color = Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}
