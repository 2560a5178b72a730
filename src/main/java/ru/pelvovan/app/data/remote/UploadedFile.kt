package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Загруженный файл; `reused` — файл был переиспользован, а не загружен заново. */
@Serializable
data class UploadedFile(val id: String, val mime: String? = null, val size: Long = 0, val reused: Boolean = false)
