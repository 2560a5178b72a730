/*
 * Serializable group record holding only an id and a name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RegisterGroup(val id: String, val name: String)
