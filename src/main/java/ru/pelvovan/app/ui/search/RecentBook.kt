package ru.pelvovan.app.ui.search

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Недавние запросы одного владельца (роль или учётная запись), новые первыми. */
@Serializable
internal data class RecentList(val owner: String, val items: List<String> = emptyList())

/** Книга недавних запросов на устройстве: по списку на владельца. */
@Serializable
internal data class RecentBook(val lists: List<RecentList> = emptyList())

/** Разбор книги недавних; незнакомые поля из старых версий не мешают. */
internal val recentJson = Json { ignoreUnknownKeys = true }
