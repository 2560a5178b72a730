package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Квитанция переоткрытия периода. */
@Serializable
data class ReopenReceipts(
    val restored: List<ReopenRestored> = emptyList(),
    val kept: List<ReopenKept> = emptyList(),
    val failed: String? = null,
)
