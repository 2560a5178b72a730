/*
 * Zero-argument click handler that passes its fixed roster entry and the commentFor state to
 * setCommentFor.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry

internal class CommentAction(private val entry: RosterEntry, private val commentFor: MutableState<RosterEntry?>) : () -> Unit {
    override fun invoke() { setCommentFor( commentFor, entry ) }
}
