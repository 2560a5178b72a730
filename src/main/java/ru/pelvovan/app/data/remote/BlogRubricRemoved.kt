package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Результат удаления рубрики: [deleted] — рубрика удалена,
 * [deactivated] — рубрика деактивирована, [articles] — число статей.
 */
@Serializable
data class BlogRubricRemoved(
    val ok: Boolean = true,
    val deleted: Boolean = false,
    val deactivated: Boolean = false,
    val articles: Int = 0,
)
