package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * One labelled component of a receipt breakdown.
 * Serialized keys are camelCase: `kind`, `label`, `amount`, `sign`, `months`
 * and an optional `note`; every field has a default, so missing keys decode.
 */
@Serializable
data class ReceiptBreakdownPart(
    val kind: String = "",
    val label: String = "",
    val amount: Double = 0.0,
    val sign: String = "+",
    val months: List<String> = emptyList(),
    val note: String? = null,
)
