/*
 * Holds the news admin screen's state: the loaded items with their loading and error flags, a
 * message, the open draft, busy and uploading flags, and thumbnails keyed by string.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Stable
import ru.pelvovan.app.data.remote.NewsItem

@Stable
data class NewsState(
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<NewsItem> = emptyList(),
    val message: String? = null,
    val editor: NewsDraft? = null,
    val busy: Boolean = false,
    val uploading: Boolean = false,
    val thumbs: Map<String, Thumb> = emptyMap(),
)
