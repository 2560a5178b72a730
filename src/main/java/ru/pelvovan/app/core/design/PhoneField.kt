package ru.pelvovan.app.core.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// Единое поле телефона: вводится только 10-значный хвост, на сервер уходит «7»+хвост.
// Нормализация ввода и показ «+7-XXX-XXX-YY-ZZ» — здесь, экранам передаются ровно 10 цифр.

// Любой ввод → не более 10 цифр хвоста без ведущей 7/8.
fun phoneDigits(raw: String): String {
    // Example: "+7 (916) 123-45-67" gives 11 digits with a leading 7, which is dropped to leave
    // "9161234567".
    var d = raw.filter { it.isDigit() }
    // Лишняя ведущая 7/8 срезается, иначе последние цифры отсекутся.
    if (d.length > 10 && (d.startsWith("8") || d.startsWith("7"))) d = d.drop(1)
    else if (d.length > 10) d = d.take(10)
    // Caps at 10, so extra trailing digits are discarded.
    return d.take(10)
}

// Серверный формат номера.
fun phoneForServer(digits: String): String = "7$digits"

// Хвост полный (10 цифр).
fun phoneComplete(digits: String): Boolean = digits.length == 10

// Сырой номер -> «+7 XXX XXX-YY-ZZ» для показа без поля ввода; иное возвращается как есть.
fun formatPhone(raw: String?): String {
    // Example: "89161234567" becomes "+7 916 123-45-67".
    var d = (raw ?: "").filter { it.isDigit() }
    if (d.length == 11 && (d.startsWith("7") || d.startsWith("8"))) d = d.drop(1)
    // Anything not reducible to 10 digits is shown unchanged; null becomes an empty string.
    if (d.length != 10) return raw ?: ""
    return "+7 ${d.substring(0, 3)} ${d.substring(3, 6)}-${d.substring(6, 8)}-${d.substring(8, 10)}"
}

@Composable
fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Телефон",
    supportingText: String? = null,
    enabled: Boolean = true,
) {
    // Callers only ever receive normalized digits; the mask is applied visually and never stored.
    PoolField(
        value = value,
        onValueChange = { onValueChange(phoneDigits(it)) },
        label = label,
        keyboardType = KeyboardType.Phone,
        modifier = modifier,
        hint = supportingText,
        enabled = enabled,
        visualTransformation = PhoneMask,
    )
}
