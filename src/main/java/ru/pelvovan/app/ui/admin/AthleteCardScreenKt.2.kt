package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.CardGroup
import ru.pelvovan.app.data.remote.PendingRequest
import ru.pelvovan.app.data.remote.SickMakeup
import ru.pelvovan.app.ui.admin.sections.sickMakeupLines

// Rows of one athlete's card: contact, family, subscription, certificate, sick-leave makeup,
// questionnaire, photo consent and pending request.
@Composable
private fun AthleteCardItem(
    card: AthleteCard,
    abonementTitle: String,
    abonementActive: Boolean,
    soldToday: SoldSubscription?,
    sickTitle: String,
    sickActive: Boolean,
    vm: AdminViewModel,
    pending: PendingRequest?,
    pendingGroup: CardGroup?,
) {

    // ── Родитель ─────────────────────────────────────────────────
    LabeledRow(
        label = "Родитель",
        value = card.athlete.contactName?.takeIf { it.isNotBlank() } ?: "не указан",
        hint = card.athlete.contactPhone?.let(::formatPhone),
    )

    // ── Семья: строка появляется только при наличии заметки ─────
    val familyNote = familyNote(card.family)
    // The row is skipped entirely when familyNote returns null. The hint notes that second-child
    // pricing counts every child in the family.
    if (familyNote != null) {
        LabeledRow(
            label = "Семья",
            value = familyNote,
            hint = "цена «за второго» — по всем детям семьи",
        )
    }

    // ── Абонемент ────────────────────────────────────────────────
    LabeledRow(
        label = "Абонемент",
        value = abonementTitle,
        padded = true,
        valueColor = if (abonementActive) Magenta700 else Ink,
        // Продан сегодня — сразу видно и сколько мы взяли.
        hint = soldToday?.let { "оформлен сегодня · ${money(it.amount)}" },
    )

    // ── Справка ──────────────────────────────────────────────────
    LabeledRow(
        label = "Справка",
        value = sickTitle,
        padded = true,
        valueColor = if (sickActive) Magenta700 else Ink,
    )

    // ── Больничные ───────────────────────────────────────────────
    card.sickMakeup?.let { sick ->
        sickMakeupLines(sick)?.let { (value, hint) ->
            LabeledRow(
                label = "Больничные",
                value = value,
                // Выделяется, пока есть свободный остаток.
                padded = sick.free > 0,
                valueColor = if (sick.free > 0) Cyan700 else Ink,
                hint = hint,
            )
        }
    }

    // ── Анкета: чего не хватает и кто внёс ребёнка вручную ───────
    val anketaMissing = needsAnketa(card.athlete.manual, card.athlete.anketaMissing)
    // The outcome of needsAnketa decides the row, using both the manual flag and the missing list.
    // The missing list is joined with ", ", and the added-by caption is appended with a period
    // only when one exists. For a manual entry with a complete questionnaire, the row appears only
    // if there is a caption to show.
    if (anketaMissing) {
        LabeledRow(
            label = "Анкета",
            value = "не заполнена",
            modifier = Modifier.background(Magenta100),
            valueColor = Magenta700,
            padded = true,
            hint = "не хватает: ${card.athlete.anketaMissing.joinToString(", ")}. " +
                "Ребёнка внесли вручную — анкету при записи до конца не заполнили." +
                (addedByCaption(card.athlete.addedBy, true)?.let { " $it." } ?: ""),
        )
    } else if (card.athlete.manual) {
        // Ручная запись с заполненной анкетой — показываем, кто внёс.
        addedByCaption(card.athlete.addedBy, true)?.let { addedBy ->
            LabeledRow(
                label = "Анкета",
                value = "заполнена",
                hint = "$addedBy.",
            )
        }
    }

    // ── Согласие на фото ─────────────────────────────────────────
    PhotoConsentRow(
        value = card.athlete.photoConsent,
        onChange = { vm.setPhotoConsent(card.athlete.id, it) },
    )

    // ── Заявка: перевод или запись в группу, решение — в «Заявках» ──
    pending?.let { request ->
        val status = when (request.kind) {
            "transfer" -> pendingGroup
                ?.let { "перевод в «${request.group}»" }
                ?: "в группу «${request.group}»"
            else -> "в группу «${request.group}»"
        }
        // The transfer wording appears only when the kind is "transfer" and pendingGroup is
        // non-null. pendingGroup is checked only for presence, and the name shown always comes
        // from request.group. Any other kind, or a transfer without pendingGroup, reads as a plain
        // group request. The row is shown only while a request is pending.
        LabeledRow(
            label = "Заявка",
            value = "$status ждёт решения",
            valueColor = Cyan700,
            padded = true,
            hint = "одобрить или отклонить — в «Заявках»",
        )
    }

}
