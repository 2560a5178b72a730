package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.MediaFileSource

/** State of a single media file download and playback. */
data class MediaPlayback(
    val postId: String,              // which post is downloading
    val fileId: String,              // which file of that post is downloading
    val source: MediaFileSource? = null, // non-null once downloaded
    val failed: Boolean = false,
)
