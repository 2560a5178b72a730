package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Ответ сервера с сохранённой рубрикой.
 * [restored] — признак того, что рубрика была восстановлена.
 */
@Serializable
data class BlogRubricSaved(
    val ok: Boolean = true,
    val restored: Boolean = false,
    val rubric: BlogRubric,
)
