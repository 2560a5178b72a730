package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral200

// Свяжитесь с гостем — причина, по которой письма не будет («why»), контакт гостя (по нажатию —
// звонок) и текст для передачи гостю с кнопкой копирования.
@Composable
private fun ContactDialog(contact: SaunaContact, onCopied: () -> Unit, onClose: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Each header ends with a space because it is glued straight onto the instruction sentence; an
    // unknown or other "why" gives no header, so the dialog opens with the instruction itself.
    val header = when (contact.why) {
        "no_email" -> "Почту гость не оставил — письма не будет. "
        "off" -> "Почта бассейна не настроена — письмо не ушло. "
        "failed" -> "Письмо не ушло. "
        else -> ""
    }
    PoolDialog(
        title = "Свяжитесь с гостем",
        onDismiss = onClose,
        buttons = {
            PoolButton("Скопировать текст", onClick = {
                clipboard.setText(AnnotatedString(contact.text))
                onCopied()
            }, variant = PoolButtonVariant.Secondary)
            PoolButton("Готово", onClick = onClose)
        },
    ) {
        // The scroll keeps a long contact.text reachable inside the dialog.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
            Text(
                "${header}Позвоните или напишите гостю и передайте, как внести предоплату:",
                fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink,
            )
            Spacer(Modifier.height(8.dp))
            // Without a phone the line shows just the name and is not clickable. With one, "+7
            // (912) 345-67-89" gives "tel:+79123456789".
            Text(
                // Номер показываем отформатированным, а звонок строим из одних его цифр.
                "${contact.booking.name}${contact.booking.phone?.let { " · " + formatPhone(it) } ?: ""}",
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Cyan700,
                modifier = contact.booking.phone?.let { p ->
                    Modifier.clickable { openUrl("tel:+${p.filter { it.isDigit() }}") }
                } ?: Modifier,
            )
            Spacer(Modifier.height(8.dp))
            // The text shown here is the same string the copy button puts on the clipboard.
            Text(
                contact.text,
                fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink,
                modifier = Modifier.fillMaxWidth().background(Neutral200.copy(alpha = 0.45f), RoundedCornerShape(8.dp)).padding(10.dp),
            )
        }
    }
}
