/*
 * Serializable recipient counts: missing coaches or admins decode as zero, a missing clients count
 * as null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportRecipientCounts(
    val coaches: Int = 0,
    val admins: Int = 0,
    val clients: Int? = null,
)
