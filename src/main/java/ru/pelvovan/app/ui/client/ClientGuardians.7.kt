package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOfNotNull
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian
import ru.pelvovan.app.data.remote.GuardianInviteCreated

// Диалог после создания ссылки для второго родителя: сама ссылка, кнопки «Скопировать» и
// «Поделиться» и короткая памятка.
@Composable
internal fun GuardianLinkDialog(
    link: GuardianInviteCreated,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    // Отметка «Скопировано» сбрасывается, когда приходит новая ссылка.
    var copied by remember(link.id) { mutableStateOf(false) }
    // FlowRow lets the three buttons wrap onto a new row on narrow screens. Each row keeps 8 dp
    // gaps and stays right-aligned.
    PoolDialog(
        title = "Ссылка готова",
        onClose = onClose,
        confirmButton = {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PoolButton("Готово", onClose, PoolButtonVariant.Secondary, compact = true)
                // The label turns to "Скопировано" only after onCopy has run. It stays that way
                // until a link with a different id arrives or the dialog leaves composition.
                PoolButton(
                    if (copied) "Скопировано" else "Скопировать",
                    onClick = {
                        onCopy()
                        copied = true
                    },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                )
                PoolButton("Поделиться", onShare, compact = true)
            }
        },
    ) {
        DialogText(
            "Перешлите её второму родителю в мессенджере. Открыв ссылку, он придумает свой " +
                "пароль — или войдёт своим, если уже заходил в кабинет с этим номером, — и увидит ребёнка.",
            Neutral700,
        )
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(PoolCornerSmall))
                .background(Paper)
                .border(1.dp, Divider, RoundedCornerShape(PoolCornerSmall))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The URL is shown whole and wraps inside the bordered box rather than being cut off.
            Text(
                link.url,
                color = Ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // listOfNotNull drops a missing expiry or phone, so the ", " separator appears only when
        // both are present.
        val details = listOfNotNull(
            link.expiresAt?.let { "Действует до ${formatDate(it)}" },
            link.phone?.let { "только для номера ${formatPhone(it)}" },
        ).joinToString(", ")
        // With both parts missing, details is empty and the text begins with the storage note.
        // Otherwise it gets a closing period, e.g. "Действует до <date>, только для номера
        // <phone>. " followed by the note.
        DialogText(
            (if (details.isBlank()) "" else "$details. ") +
                "Бассейн ссылку не хранит: потеряется — нажмите «Пригласить заново», прежняя " +
                "перестанет работать.",
            Neutral700,
        )
    }
}

// Подтверждение удаления второго родителя.
@Composable
internal fun RemoveGuardianDialog(
    guardian: Guardian,
    athlete: Athlete?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // Имя родителя, а если его нет или оно пустое — номер телефона.
    val name = guardian.name?.takeIf { !it.isBlank() } ?: formatPhone(guardian.phone)
    PoolDialog(
        title = "Убрать второго родителя?",
        onClose = onClose,
        confirmButton = {
            DialogConfirmRow(
                cancelLabel = "Отмена",
                onCancel = onClose,
                confirmLabel = "Убрать",
                onConfirm = onConfirm,
                destructive = true,
                busy = busy,
            )
        },
    ) {
        // With no athlete, the generic word "Спортсмен" stands in for the first name.
        DialogText("${athlete?.firstName ?: "Спортсмен"}: $name больше не увидит ребёнка.")
    }
}
