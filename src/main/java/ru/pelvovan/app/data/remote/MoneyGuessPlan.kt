package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

// План «разнести по месяцам», присланный сервером.
@Serializable
data class MoneyGuessPlan(
    val month: String? = null,
    val months: Int = 1,
    val why: String? = null,
    // Значение «expel» учитывается в keptWithCell.
    val from: String? = null,
    val spread: List<MoneyGuessSpread> = emptyList(),
) {
    // true, если сервер ответил «expel» или разнёс сумму по месяцам.
    val keptWithCell: Boolean
        get() = from == "expel" || spread.isNotEmpty()
}
