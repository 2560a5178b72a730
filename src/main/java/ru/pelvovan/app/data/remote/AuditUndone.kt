/*
 * Serializable undo result; a missing ok decodes as false, a missing message as empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuditUndone(val ok: Boolean = false, val message: String = "")
