/*
 * Sends items and optional text to one target, starting in Sending.
 */
package ru.pelvovan.app.ui.coach

data class MediaJob(
    val target: MediaTarget,
    val items: List<MediaJobItem>,
    val text: String?,
    val state: MediaJobState = MediaJobState.Sending,
    val error: String? = null
) {
    val key: String get() = target.jobKey
}
