/*
 * Wraps the staff members decoded from a remote response's items field.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding this class requires StaffMember to be serializable as well.
 */
@Serializable
data class StaffResponse(val items: List<StaffMember>)
