package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тип документа — ключ + человеческое название. */
@Serializable
data class DocumentKind(val key: String, val title: String)
