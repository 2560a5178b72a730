package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Этап в модели формы: [title], [minutes] и [text] хранятся как строки. */
@Serializable
data class PoolStageForm(
    val title: String = "",
    val minutes: String = "",
    val text: String = ""
)
