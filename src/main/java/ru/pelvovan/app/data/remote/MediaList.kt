/*
 * Serializable list of MediaPost items; a missing items field decodes as empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaList(val items: List<MediaPost> = emptyList())
