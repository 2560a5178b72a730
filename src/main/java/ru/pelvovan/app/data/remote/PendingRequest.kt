package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Заявка спортсмена, которая ещё не решена: [kind] — signup или transfer, [group] — группа заявки. */
@Serializable
data class PendingRequest(
    val id: String = "",
    val kind: String = "",
    val status: String = "",
    val group: String = "",
) {
    val waiting: Boolean get() = status == "pending"
    val returned: Boolean get() = status == "returned"
}
