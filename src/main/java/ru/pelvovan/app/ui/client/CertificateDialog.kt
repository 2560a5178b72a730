/*
 * Shows a dialog for submitting an athlete's certificate: the user picks a kind, enters the dates
 * that kind requires, attaches a mandatory file and sends it. The selected kind, dates and file
 * are remembered locally, and only the busy flag, the estimate and earlier submissions come from
 * the caller. Changes to the period ask the caller for a new estimate through onEstimate, and the
 * caller passes it back in as estimate. Sending is enabled only when the chosen kind's inputs are
 * complete and nothing is in flight, and onSend receives null for dates the kind does not use.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.FilePickBlock as DesignFilePickBlock
import ru.pelvovan.app.data.remote.CertEstimate
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.ui.common.estimateText

@Composable
fun CertificateDialog(
    kind: CertKind,
    athleteName: String,
    busy: Boolean,
    // Прогноз окна покрытия — только для показа в диалоге.
    estimate: CertEstimate? = null,
    // Уже отправленные справки атлета — для предупреждения о повторной отправке.
    sent: List<Certificate> = emptyList(),
    // Перезапрос прогноза — только для видов с периодом.
    onEstimate: (String, String?) -> Unit = { _, _ -> },
    // Скан обязателен — выбранный файл уходит в отправку вместе с датами.
    onSend: (kind: String, fromDate: String?, toDate: String?, analysisDate: String?, file: PickedFile) -> Unit,
    onClose: () -> Unit,
) {
    // The remember call has no key, so the kind parameter only seeds the first choice, and later
    // changes to it do not reset the selection.
    var chosen by remember { mutableStateOf(kind) }
    // Dates are kept when the kind changes, so switching back restores them. Dates for kinds that
    // do not use them are simply not sent.
    var medFrom by remember { mutableStateOf("") }
    var medTo by remember { mutableStateOf("") }
    var analysisDate by remember { mutableStateOf("") }
    var file by remember { mutableStateOf<PickedFile?>(null) }
    val isEnt = chosen == CertKind.ENTEROBIASIS

    // «По какое» не раньше «Болел с».
    val badRange = medFrom.isNotBlank() && medTo.isNotBlank() && medTo < medFrom
    // Прогноз пересчитывается при смене вида или дат периода.
    LaunchedEffect(chosen, medFrom, medTo) {
        // Runs again after any change of kind or period date. No estimate is requested until a
        // start date exists, and a blank end date is passed as null, so onEstimate(medFrom, null)
        // is called while only the start is filled.
        if (chosen.needsPeriod && medFrom.isNotBlank()) {
            onEstimate(medFrom, medTo.ifBlank { null })
        }
    }
    // Скан обязателен всегда; дата анализа — только для энтеробиоза.
    val canSend = file != null &&
        (!chosen.needsPeriod || (medFrom.isNotBlank() && medTo.isNotBlank() && !badRange)) &&
        (!isEnt || analysisDate.isNotBlank()) && !busy

    // Outside taps and back presses are ignored while busy, matching the disabled Cancel button.
    // On Send, each date is forwarded only if its kind needs it and it is not blank.
    PoolDialog(
        title = "Отправить справку",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton(
                text = if (busy) "Отправляю…" else "Отправить",
                onClick = { file?.let { onSend(chosen.key, if (chosen.needsPeriod) medFrom.ifBlank { null } else null, if (chosen.needsPeriod) medTo.ifBlank { null } else null, if (isEnt) analysisDate.ifBlank { null } else null, it) } },
                enabled = canSend,
            )
        },
    ) {
        DialogText("$athleteName · администратор проверит подпись, дату и фамилию.", Neutral700)
        Spacer(Modifier.height(12.dp))
        // Picking a segment reassigns chosen, which recomputes canSend and restarts the estimate
        // effect above.
        PoolSegment(CertKind.entries.toList(), chosen, { it.title }, { chosen = it })
        Spacer(Modifier.height(8.dp))
        Text(chosen.about, fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp)
        // Предупреждение, если справка этого вида уже ждёт проверки.
        val dup = sent.firstOrNull { it.status == "pending" && it.kind == chosen.key }
        // Only a pending submission with the same kind key triggers this, and it is just a
        // warning: canSend ignores it, so a second copy can still be sent.
        if (dup != null) {
            Spacer(Modifier.height(8.dp))
            // When createdAt is null or blank, the date part is dropped and the sentence reads
            // without it.
            DialogText("Справка этого вида уже отправлена${dup.createdAt?.ifBlank { null }?.let { " " + formatDate(it) }.orEmpty()} и ждёт проверки.", Neutral700)
        }
        if (chosen.needsPeriod) {
            Spacer(Modifier.height(12.dp))
            DateField(medFrom, { medFrom = it }, "Болел с", enabled = !busy)
            Spacer(Modifier.height(8.dp))
            DateField(
                value = medTo,
                onChange = { medTo = it },
                label = "По какое",
                enabled = !busy,
                hint = if (badRange) "«По какое» раньше, чем «Болел с» — проверьте даты" else "Последний день болезни — как в справке",
            )
            // Прогноз окна покрытия по введённым датам.
            if (medFrom.isNotBlank() && estimate != null) {
                // Shows whichever estimate the caller last supplied, which may lag behind dates
                // that were just edited until the caller responds to onEstimate.
                Spacer(Modifier.height(10.dp))
                Text(
                    estimateText(estimate),
                    fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp,
                )
            }
        }
        if (isEnt) {
            Spacer(Modifier.height(12.dp))
            DateField(analysisDate, { analysisDate = it }, "Дата анализа", enabled = !busy, hint = "Как в справке")
        }
        Spacer(Modifier.height(14.dp))
        // Обязательное вложение — скан или фото справки.
        FilePickBlock(file = file, busy = busy, onPicked = { file = it })
        // Busy is controlled by the caller, and the dialog never sets it. The same flag also
        // disables the date fields, the file picker and both buttons.
        if (busy) {
            // Индикатор идущей отправки.
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Cyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(
                    "Отправляю справку, не закрывайте окно",
                    fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp,
                )
            }
        }
    }
}

/**
 * Forwards to the design-system file picker, which is imported under an alias so that it does not
 * collide with this function's name.
 */
@Composable
fun FilePickBlock(file: PickedFile?, busy: Boolean, onPicked: (PickedFile) -> Unit) {
    DesignFilePickBlock(file, busy, onPicked)
}
