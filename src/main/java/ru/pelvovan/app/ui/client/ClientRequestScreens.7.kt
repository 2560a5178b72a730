package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import kotlin.collections.listOf
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700

/**
 * Блок проверки анкеты:
 *  - каждое поле на отдельной строке;
 *  - чек проверки над кнопкой «Изменить в анкете»;
 *  - пустые поля подсвечены, видно, чего не дозаполнено.
 */
@Composable
private fun RejoinAnketaCheck(
    anketa: Map<String, String>?,
    checked: Boolean,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        SectionKicker("Проверьте данные в анкете", Modifier.padding(bottom = 6.dp))
        // Null means the data is still loading. An empty map instead shows every row as unfilled.
        if (anketa == null) {
            Text("Загружаем анкету…", color = Neutral700, fontSize = 14.sp)
        } else {
            rejoinAnketaRows(anketa).forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The fixed label width keeps all values starting in one column.
                    Text(
                        text = label,
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.width(128.dp),
                    )
                    // The value takes the remaining width and wraps below itself rather than under
                    // the label.
                    Text(
                        text = value ?: "не заполнено",
                        color = if (value == null) Magenta700 else Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        PoolConsentCheck(
            checked = checked,
            label = "Данные в анкете верны",
            hint = "По анкете мы заново сформируем договор и согласие на обработку данных. Если персональные данные изменились, измените их, пожалуйста, в анкете.",
            onCheckedChange = { value -> if (enabled) onToggle(value) },
            isError = false,
        )
        Spacer(Modifier.height(8.dp))
        PoolButton(
            text = "Изменить в анкете",
            onClick = onEdit,
            variant = PoolButtonVariant.Secondary,
            enabled = enabled,
            fullWidth = true,
        )
    }
}

/** Значение поля анкеты, обрезанное по краям. */
private fun Map<String, String>.v(key: String): String = this[key]?.trim().orEmpty()

/** Склеивает непустые части строки анкеты через разделитель; пусто → null. */
private fun joinNonBlank(separator: String, vararg parts: String): String? =
    parts.filter { it.isNotBlank() }.joinToString(separator).ifBlank { null }

/**
 * Строки анкеты: Ребёнок, Заказчик, Паспорт, Адрес регистрации,
 * Адрес проживания, Телефон, Почта.
 * Пустые поля → null (покажем «не заполнено» и подсветим).
 */
fun rejoinAnketaRows(data: Map<String, String>): List<Pair<String, String?>> {
    // A filled child_fio wins over the separate name parts. If both are blank this is "", and the
    // row shows only the birth date, or null.
    val childFio = data.v("child_fio").ifBlank {
        joinNonBlank(
            " ",
            data.v("child_last_name"),
            data.v("child_first_name"),
            data.v("child_middle_name"),
        ).orEmpty()
    }
    // Every row always appears, and blank values become null so they render as "не заполнено".
    // Passport example: series "A" and number "B" with no issuer gives "A B"; issuer "C" alone
    // gives "выдан C".
    return listOf(
        "Ребёнок" to joinNonBlank(", ", childFio, data.v("child_birth_date")),
        "Заказчик" to data.v("customer_fio").ifBlank { null },
        "Паспорт" to joinNonBlank(
            ", ",
            joinNonBlank(" ", data.v("passport_series"), data.v("passport_number")).orEmpty(),
            data.v("passport_issued").let { if (it.isBlank()) "" else "выдан $it" },
        ),
        "Адрес регистрации" to data.v("address_registered").ifBlank { null },
        "Адрес проживания" to data.v("address_actual").ifBlank { null },
        "Телефон" to data.v("customer_phone").ifBlank { null },
        "Почта" to data.v("customer_email").takeIf { it.isNotBlank() },
    )
}
