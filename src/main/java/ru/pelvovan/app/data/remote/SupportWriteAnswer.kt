package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Итог рассылки из поддержки: одному адресату ([name]) или [sent] людям. */
@Serializable
data class SupportWriteAnswer(
    val name: String? = null,
    val sent: Int = 0,
)
