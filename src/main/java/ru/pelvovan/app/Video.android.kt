/*
 * Plays a MediaFileSource inside Compose through a platform VideoView with a MediaController,
 * sending the source's URL and headers. Playback starts once the player is prepared. Any error
 * calls onError, and returning true marks the error as handled.
 */
package ru.pelvovan.app

import ru.pelvovan.app.data.remote.MediaFileSource

/** Видео: платформенный VideoView (MediaPlayer), тот же MediaFileSource.
 *  При удалении view воспроизведение останавливается. */
@androidx.compose.runtime.Composable
fun VideoPlayer(
    source: MediaFileSource,
    onError: () -> Unit,
    modifier: androidx.compose.ui.Modifier,
) {
    // There is no update block, so the source is read only when the factory creates the view.
    androidx.compose.ui.viewinterop.AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val vv = android.widget.VideoView(ctx)
            val mc = android.widget.MediaController(ctx)
            mc.setAnchorView(vv)
            vv.setMediaController(mc)
            vv.setVideoURI(
                android.net.Uri.parse(source.url),
                source.headers,
            )
            vv.setOnPreparedListener { it.start() }
            vv.setOnErrorListener { _, _, _ -> onError(); true }
            vv
        },
        // View уходит из композиции — останавливаем воспроизведение.
        onRelease = { it.stopPlayback() },
    )
}
