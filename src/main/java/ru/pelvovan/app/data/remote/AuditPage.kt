/*
 * Serializable page of audit entries, decoding to an empty list when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuditPage(val items: List<AuditEntry> = emptyList())
