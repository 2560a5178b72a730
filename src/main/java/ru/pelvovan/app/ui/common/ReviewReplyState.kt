package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.ReviewCard

/** Состояние загрузки модалки: карточка + флаги. */
data class ReviewReplyState(
    val reviewId: String,
    val card: ReviewCard? = null,
    val loading: Boolean = true,
    val sending: Boolean = false,
    val error: String? = null,
)
