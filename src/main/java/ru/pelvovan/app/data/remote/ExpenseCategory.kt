package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Статья расходов; [kind] — salary и т. п. */
@Serializable
data class ExpenseCategory(
    val id: String,
    val name: String = "",
    val kind: String? = null,
)
