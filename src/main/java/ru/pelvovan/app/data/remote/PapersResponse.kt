/*
 * Decodes a reply about which paper an athlete must provide and which were uploaded, with defaults
 * so absent fields still decode. Helpers search items to find the uploaded or attached copy,
 * resolve titles and pick an alternative kind.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PapersResponse(
    @SerialName("athlete_id") val athleteId: String = "",
    val required: String = "birth_certificate",
    @SerialName("required_title") val requiredTitle: String = "Свидетельство о рождении",
    val has: Boolean = false,
    @SerialName("has_required") val hasRequired: Boolean = false,
    @SerialName("uploaded_kind") val uploadedKind: String? = null,
    @SerialName("uploaded_title") val uploadedTitle: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
    val items: List<PaperItem> = emptyList(),
) {
    /**
     * Takes the first item whose kind equals uploadedKind, and that item's attachmentId may still
     * be null.
     */
    val shownAttachmentId: String? get() = items.firstOrNull { it.kind == uploadedKind }?.attachmentId

    /**
     * Unlike shownAttachmentId, skips items lacking an attachment.
     */
    fun copyOf(kind: String): PaperItem? = items.firstOrNull { it.kind == kind && it.attachmentId != null }

    fun titleOf(kind: String): String = when {
        kind == required -> requiredTitle
        // Order is requiredTitle for the required kind, then a non-blank item title, then fixed
        // fallbacks, so unknown kinds get the certificate title.
        items.firstOrNull { it.kind == kind }?.title?.takeIf { it.isNotBlank() } != null ->
            items.first { it.kind == kind }.title!!
        kind == "passport" -> "Паспорт ребёнка"
        else -> "Свидетельство о рождении"
    }

    /** Альтернативный вид документа: свидетельство, если требуется паспорт; иначе паспорт для подростка. */
    fun altKind(teen: Boolean): String? = when {
        // Requiring a passport yields the certificate whatever teen is; otherwise only teens get
        // the passport.
        required == "passport" -> "birth_certificate"
        teen -> "passport"
        else -> null
    }
}
