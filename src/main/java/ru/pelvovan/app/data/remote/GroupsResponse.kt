/*
 * Wraps the group list decoded from a JSON object's items array.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(val items: List<Group>)
