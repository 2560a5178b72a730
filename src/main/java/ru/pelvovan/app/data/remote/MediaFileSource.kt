/*
 * Unserialized holder of a URL, its request headers and MIME type.
 */
package ru.pelvovan.app.data.remote

data class MediaFileSource(
    val url: String,
    val headers: Map<String, String>,
    val mime: String,
)
