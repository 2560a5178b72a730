package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ExpelledInfo(
    /** ISO-строка "YYYY-MM-DD", или пустая — если дата неизвестна. */
    val on: String = "",
    val groups: List<String?> = emptyList(),
    val note: String? = null,
) {
    /**
     * Текст об отчислении. Если заполнена `note` — берём её как есть,
     * иначе — стандартная формулировка с датой.
     */
    val text: String
        get() {
            // A blank note counts as absent and falls through to the standard wording.
            note?.takeIf { it.isNotBlank() }?.let { return it }
            // Values shorter than ten characters drop the date part instead of letting substring
            // throw.
            val datePart = on.takeIf { it.length >= 10 }?.let { iso ->
                // Ожидаем "YYYY-MM-DD..." — переводим в "DD.MM.YYYY".
                " с ${iso.substring(8, 10)}.${iso.substring(5, 7)}.${iso.take(4)}"
            }.orEmpty()
            return "Отчисление из группы$datePart"
        }

    /** Месяц (YYYY-MM). */
    val month: String get() = on.take(7)
}
