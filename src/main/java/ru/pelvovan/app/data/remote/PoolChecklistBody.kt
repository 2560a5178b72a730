/*
 * Wraps a PoolChecklistForm in a serializable object under the single key "value".
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class PoolChecklistBody(
    val value: PoolChecklistForm,
)
