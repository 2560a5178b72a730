/*
 * Bundles an optional amount, a fixReceipt flag, an optional over text and a before value that
 * defaults to 0.0.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Stable

@Stable
data class PayPlan(
    val amount: Double? = null,
    val fixReceipt: Boolean = false,
    val over: String? = null,
    val before: Double = 0.0,
)
