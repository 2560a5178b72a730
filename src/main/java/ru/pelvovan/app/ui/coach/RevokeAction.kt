/*
 * One-argument handler that takes the media post supplied at call time and hands it to setRevoking
 * with revoking.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.MediaPost

internal class RevokeAction(private val revoking: MutableState<MediaPost?>) : (MediaPost) -> Unit {
    override fun invoke(it: MediaPost) { setRevoking( revoking, it ) }
}
