package ru.pelvovan.app.ui.common

import kotlinx.serialization.Serializable

/**
 * Both keys default to null, so a payload carrying either one decodes.
 */
@Serializable
private data class PublicPoolNotice(
    val announcement: SiteNotice? = null,
    val announcements: List<SiteNotice>? = null,
)
