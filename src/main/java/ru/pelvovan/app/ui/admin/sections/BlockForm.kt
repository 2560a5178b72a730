package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/**
 * Only key and type are required when decoding; absent fields take defaults.
 */
@Serializable
private data class BlockForm(
    val key: Int,
    val type: String,
    val text: String = "",
    val ordered: Boolean = false,
    val imageId: String? = null,
    val caption: String = "",
)
