package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Элемент ленты уведомлений.
 */
@Serializable
data class NotificationItem(
    val id: Long,
    val category: String,
    val title: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("read_at") val readAt: String? = null,
    /** Дополнительные строковые поля уведомления: тип, id вложений, id отзыва. */
    val data: Map<String, String>? = null,
    /** Карточка отзыва, если уведомление её содержит. */
    val review: ReviewCard? = null,
) {
    /** Тип уведомления из {@code data["type"]}. */
    val type: String?
        get() = data?.get("type")

    /**
     * Id отзыва, на который можно ответить. Без карточки отзыва — null.
     * Сперва непустой {@link ReviewCard#id}, иначе непустой {@code data["reviewId"]},
     * но только для типов из REVIEW_NOTICE_TYPES.
     */
    val answerableReviewId: String?
        get() = review?.let { card ->
            card.id?.takeIf { it.isNotBlank() }
                ?: data?.takeIf { type in REVIEW_NOTICE_TYPES }
                    ?.get("reviewId")?.takeIf { it.isNotBlank() }
        }

    /** Id вложения из {@code data["attachment_id"]}. */
    val attachmentId: String?
        get() = data?.get("attachment_id")

    /** Id вложения с QR-кодом из {@code data["qr_attachment_id"]}. */
    val qrAttachmentId: String?
        get() = data?.get("qr_attachment_id")
}
