/*
 * Two composable dialogs show login details to an administrator: one after a child is added
 * (formatted phone plus password), the other for a freshly generated temporary password. Each
 * keeps a local "copied" flag keyed on its credential. A tap on the Ghost button writes text to
 * the system clipboard through LocalClipboardManager, and the flag switches the button label to
 * "Скопировано". The first dialog copies a full sentence with phone and password and closes on
 * dismiss or "Понятно". The second copies only the bare password and ignores dismiss requests.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolCornerSmall

/**
 * Окно «Пароль для входа»: телефон и пароль, которые администратор передаёт
 * родителю после добавления ребёнка.
 */
@Composable
fun LoginPasswordDialog(login: LoginPassword, onClose: () -> Unit) {
    // The phone is formatted once, and the same string is used both on screen and inside the
    // copied message, so the two always match.
    val ph = formatPhone(login.phone)
    val cm = LocalClipboardManager.current
    // Keyed on login: for the same login the flag survives recomposition and stays true after
    // copying. When a login that is not equal to the previous one arrives, the flag starts again
    // at false and the button reads "Скопировать".
    var copied by remember(login) { mutableStateOf(false) }

    // Passing onClose as onDismiss makes any dismissal PoolDialog reports act the same as pressing
    // "Понятно".
    PoolDialog(
        title = "Пароль для входа",
        onDismiss = onClose,
        actions = {
            PoolButton(
                if (copied) "Скопировано" else "Скопировать",
                onClick = {
                    cm.setText(
                        AnnotatedString(
                            "Вход в приложение «Бассейн»: номер $ph, пароль ${login.password}. " +
                                "Поменять пароль можно в личном кабинете.",
                        ),
                    )
                    copied = true
                },
                variant = PoolButtonVariant.Ghost,
            )
            PoolButton("Понятно", onClick = onClose)
        },
    ) {
        // Blank names are filtered before wrapping. For example, parentName "Анна" gives "
        // (Анна)", so the line ends "родителю (Анна):". A null, empty or whitespace-only name
        // gives "", and the colon follows "родителю" directly.
        val parent = login.parentName?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        Text(
            "${login.child} добавлен(а). Передайте родителю$parent:",
            fontSize = 14.sp, lineHeight = 19.sp, color = Ink,
        )
        Spacer(Modifier.height(12.dp))
        // Крупный, хорошо читаемый телефон + пароль.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(PoolCornerSmall))
                .background(Paper)
                .border(1.dp, Divider, RoundedCornerShape(PoolCornerSmall))
                .padding(14.dp),
        ) {
            Text("номер", fontSize = 12.5.sp, lineHeight = 16.sp, color = Neutral700)
            // Monospace keeps each character of the number the same width.
            Text(
                ph,
                fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace, color = Ink,
            )
            Spacer(Modifier.height(8.dp))
            Text("пароль", fontSize = 12.5.sp, lineHeight = 16.sp, color = Neutral700)
            // The password is the largest text in the dialog: 34.sp in monospace with 4.sp letter
            // spacing between characters.
            Text(
                login.password,
                fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace, letterSpacing = 4.sp, color = Ink,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Поменять пароль можно в личном кабинете.",
            fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700,
        )
    }
}

/**
 * Показ только что сгенерированного пароля — чтобы админ продиктовал его
 * человеку по телефону.
 */
@Composable
fun TempPasswordDialog(whose: String, password: String, onClose: () -> Unit) {
    val cm = LocalClipboardManager.current
    // Keyed on password, so a newly generated password resets the label to "Скопировать". Repeated
    // copies of the same password keep it at "Скопировано".
    var copied by remember(password) { mutableStateOf(false) }

    PoolDialog(
        title = "Временный пароль готов",
        // Закрывается только кнопкой «Закрыть».
        onDismiss = {},
        actions = {
            PoolButton(
                if (copied) "Скопировано" else "Скопировать",
                onClick = {
                    cm.setText(AnnotatedString(password))
                    copied = true
                },
                variant = PoolButtonVariant.Ghost,
            )
            PoolButton("Закрыть", onClick = onClose)
        },
    ) {
        // whose is checked with isBlank, so an empty or spaces-only value shows the generic
        // instruction. For example, whose "Иванова" yields "Чей пароль: Иванова. Продиктуйте его
        // по телефону."
        Text(
            if (whose.isBlank()) {
                "Продиктуйте его по телефону тому, на кого записан кабинет."
            } else {
                "Чей пароль: $whose. Продиктуйте его по телефону."
            },
            fontSize = 14.sp, lineHeight = 19.sp, color = Ink,
        )
        Spacer(Modifier.height(14.dp))
        // The full-width Box centres the password horizontally. Unlike LoginPasswordDialog, no
        // monospace font is set here.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                password,
                fontSize = 34.sp, lineHeight = 38.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 4.sp,
                color = Ink,
            )
        }
        Spacer(Modifier.height(14.dp))
        // Only the message is shown here; nothing in this composable stores or clears the
        // password.
        Text(
            "Пароль показан один раз — больше он нигде не хранится, и " +
                "подсмотреть его потом нельзя. Не успели записать — сбросьте " +
                "ещё раз.",
            fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "При входе кабинет сам попросит придумать свой пароль.",
            fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700,
        )
    }
}
