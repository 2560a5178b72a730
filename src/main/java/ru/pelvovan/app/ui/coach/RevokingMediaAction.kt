package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.MediaPost

/** Starts the revoke confirmation for the given media post. */
internal class RevokingMediaAction(
    private val revoking: MutableState<MediaPost?>,
) : (MediaPost) -> Unit {
    override fun invoke(post: MediaPost) {
        // A non-null post starts the confirmation; each call replaces the previous one.
        revoking.value = post
    }
}
