/*
 * Serializable single-flag result; a missing ok field decodes as true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaHidden(val ok: Boolean = true)
