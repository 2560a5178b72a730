package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса с названием рубрики. */
@Serializable
internal data class BlogRubricTitle(val title: String)
