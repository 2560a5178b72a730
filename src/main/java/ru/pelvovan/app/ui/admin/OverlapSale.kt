package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.IssueSubscriptionRequest
import ru.pelvovan.app.data.remote.OverlapAsk

/** Оверлап-продажа: запрос, имя и признак, начата ли она из карточки. */
internal data class OverlapSale(
    val ask: OverlapAsk,
    val request: IssueSubscriptionRequest,
    val name: String,
    val fromCard: Boolean,
)
