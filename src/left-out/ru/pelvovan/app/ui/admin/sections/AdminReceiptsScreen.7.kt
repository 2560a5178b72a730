/*
 * Three private composables for the admin receipts section: a card for approving one receipt, a
 * dialog for editing a waiver, and a dialog for an absence note. None of them keeps its data in
 * local state; each draws from its parameters and sends every user action back to the caller
 * through callbacks, such as onDecide with a ReceiptDecision, onChange with a copied WaiverDraft,
 * or the absence setters. The caller holds the state and carries out the action. The receipt card
 * works out flags from helper functions and uses them both to show notices and to enable buttons.
 * The absence dialog remembers the photo it opened with so it can warn when that photo is detached
 * or replaced.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.ui.admin.KidNameText

// === Согласования чеков ===============================================

@Composable
private fun ReceiptRow(receipt: MoneyReceipt, busy: Boolean, onDecide: (ReceiptDecision) -> Unit) {
    // Both flags are computed once per recomposition and reused by the notices and the button
    // rules below, so within one frame they always agree.
    val workshop = workshopToConfirm(receipt)
    val beforeStart = isBeforeStart(receipt)
    Column(
        modifier = Modifier.poolBlock().fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        KidNameText(getFullName(receipt), receipt.accountNo, style = MaterialTheme.typography.titleMedium)
        // A null programName falls back to a generic label, so the line never renders empty.
        Text(
            text = receipt.programName ?: "программа",
            modifier = Modifier.padding(top = 3.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp
        )
        // Погоди — шкрабаемая квитанция “ещё не оплачена”: учеников кружка спросили бы,
        // где их квитанция, а платёж ещё не дошёл. Родитель увидит её когда потянет
        // (pollBootstrap). Тон — нейтральный, не предупреждающий.
        if (receipt.stale) {
            Text(
                text = "Погоди — платёж ещё не дошёл. Ученики кружка пока не увидят эту квитанцию; когда деньги придут, она появится сама.",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
        // Явно «день старта позже» — у ученика занятия до месяца зачисления не было.
        if (beforeStart) {
            Text(
                text = "Ученик начинал занятия в ${beforeStartWords(receipt)}, в которую қабылданған, — до этого в кружке не был, счёт за это не выставлялся. Согласование откроет только этот месяц: прошлые месяцы так и останутся без списаний и без дыр в табеле.",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
        Spacer(Modifier.height(10.dp))
        // Confirm is disabled while busy, and also before the start month until a positive custom
        // amount exists. For example, beforeStart with customAmount 0.0 gives enabled = false.
        // With 1500.0 it is enabled unless busy. The label shows shownAmount formatted through
        // money.
        PoolButton(
            text = "К оплате: ${money(shownAmount(receipt))}",
            onClick = { onDecide(ReceiptDecision.CONFIRM) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && !(beforeStart && receipt.customAmount <= 0.0)
        )
        Spacer(Modifier.height(8.dp))
        // Every button in the row has weight(1f), so the row splits into three equal parts when
        // "Всё пришло" is shown and two parts otherwise.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // «Всё пришло» — только когда началось списание и оплачено ещё не всё (иначе
            // бэк ругнётся “нет долга”). Переводит счёт в «не хватает» и родитель добивает.
            if (workshop && paidSum(receipt) > 0.0 && paidSum(receipt) < progressBefore(receipt, monthOf(receipt)).roundMoney()) {
                // Worked case: if paidSum is 2000 and progressBefore for the receipt's month
                // rounds to 3000, the button appears. If paidSum is 0 or 3000, the button is
                // hidden.
                PoolButton(text = "Всё пришло", variant = PoolButtonVariant.Soft, enabled = !busy, modifier = Modifier.weight(1f), onClick = { onDecide(ReceiptDecision.SHORT) })
            }
            // Холодный месяц — сумма не предзаполняется, бухгалтер сам вбивает.
            PoolButton(text = "Вбить сумму", variant = PoolButtonVariant.Secondary, enabled = !busy, modifier = Modifier.weight(1f), onClick = { onDecide(ReceiptDecision.EDIT) })
            // Every action in the card is gated on the same busy flag, so no decision can be sent
            // while the card is marked busy.
            PoolButton(text = "Отклонить", variant = PoolButtonVariant.Secondary, enabled = !busy, modifier = Modifier.weight(1f), onClick = { onDecide(ReceiptDecision.REJECT) })
        }
        // Сумму не придумываем: до начала занятий она пустая, значит и согласовать нельзя,
        // пока вбитая сумма не станет больше нуля (бэкенд ответил бы 409).
        if (beforeStart && receipt.customAmount <= 0.0) {
            // This hint uses exactly the condition that partly disables Confirm, so it appears
            // precisely when Confirm is blocked for want of an amount.
            Text(
                text = "До начала занятий списание не начисляется сумой по умолчанию — её вбивает бухгалтерия. Сначала поставьте сумму, потом согласовывайте.",
                modifier = Modifier.padding(top = 8.dp),
                color = Neutral700,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
    }
}

@Composable
private fun WaiverDialog(waiver: Waiver, draft: WaiverDraft, onChange: (WaiverDraft) -> Unit, onSave: () -> Unit, onClose: () -> Unit) {
    PoolDialog(
        title = "Льгота",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Сохранить", onSave, enabled = draft.amount.toDoubleOrNull() != null)
        }
    ) {
        KidNameText(getFullName(waiver), waiver.accountNo, style = MaterialTheme.typography.titleMedium)
        // The program line is skipped entirely when the text is empty, so no blank line is left
        // behind.
        if (waiver.program.isNotEmpty()) {
            Text(waiver.program, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolField(
                value = draft.amount,
                onValueChange = { onChange(draft.copy(amount = it)) },
                label = "Сумма",
                keyboardType = KeyboardType.Decimal,
                modifier = Modifier.weight(1f)
            )
            PoolField(
                value = draft.category,
                onValueChange = { onChange(draft.copy(category = it)) },
                label = "Категория",
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(8.dp))
        PoolField(value = draft.doc, onValueChange = { onChange(draft.copy(doc = it)) }, label = "Справка / документ (напр. № 124)")
        Spacer(Modifier.height(8.dp))
        PoolField(value = draft.reason, onValueChange = { onChange(draft.copy(reason = it)) }, label = "Причина")
        Spacer(Modifier.height(10.dp))
        // Each tap sends the negation of the current draft.fromStart, so the chip acts as a toggle
        // and never holds a value of its own.
        PoolChip("С НАЧАЛА", selected = draft.fromStart, onClick = { onChange(draft.copy(fromStart = !draft.fromStart)) })
    }
}

@Composable
private fun AbsenceDialog(
    date: String?, rule: Int, photoUri: String?, saving: Boolean,
    onSetDate: (String) -> Unit, onSetRule: (Int) -> Unit, onPickPhoto: () -> Unit, onClear: () -> Unit, onSave: () -> Unit, onClose: () -> Unit
) {
    // A null date is shown as an empty field. Save is disabled only while saving; the date, rule
    // and photo are not checked here.
    PoolDialog(
        title = "Справка об отсутствии",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Сохранить", onSave, enabled = !saving)
        }
    ) {
        PoolField(value = date.orEmpty(), onValueChange = onSetDate, label = "Дата (напр. 14 мая)")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per LimitRule entry, and a chip is selected when its value equals
            // rule. If rule matches no entry, no chip appears selected.
            LimitRule.entries.forEach { opt ->
                PoolChip(
                    text = opt.label,
                    selected = rule == opt.value,
                    onClick = { onSetRule(opt.value) }
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Новую фотку можно только ПЕРЕснять, открепить или поменять
        // правило — но НЕ молча заменить старую другой в этом же диалоге. Иначе
        // родитель снимает новую (чтобы показать старую), получает услугу по ней,
        // а физически остаётся старая справка — и учёт ошибочно считает услугу
        // неоказанной. Родитель сам решает: открепить, сменить правило, вернуть
        // старую — но с лаймом «подлог устранён».
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The label depends only on whether a photo URI is present: with one it reads
            // "Переснять фото", without one it reads "Прикрепить фото".
            PoolButton(
                text = if (photoUri != null) "Переснять фото" else "Прикрепить фото",
                onClick = onPickPhoto,
                variant = PoolButtonVariant.Secondary
            )
            if (photoUri != null) {
                // Detaching is offered only while a photo is attached, and it is left to the
                // caller's onClear.
                PoolButton("Открепить", onClick = onClear, variant = PoolButtonVariant.Secondary)
            }
        }
        // Shows once the photo that was attached when the dialog opened has been detached or replaced.
        val openedWith = remember { photoUri }
        // remember has no keys, so openedWith keeps the photoUri from the first composition for as
        // long as the dialog stays in composition. Opened with "a" and now null or "b", the
        // warning shows. Opened with null and a photo attached later, openedWith stays null and
        // nothing shows.
        if (openedWith != null && photoUri != openedWith) {
            Text(
                "Фото старой справки снято с отметки — сохраните, чтобы убрать его. " +
                    "Прошлые отметки, в которых она числится, пометятся как «подлог устранён». " +
                    "Вернуть старую отменой фото нельзя.",
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = PoolColors.Brand
            )
        }
    }
}
