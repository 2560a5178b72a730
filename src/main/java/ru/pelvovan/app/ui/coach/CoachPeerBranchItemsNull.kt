/*
 * A per-message function that returns null for every message it receives.
 */
package ru.pelvovan.app.ui.coach

private object CoachPeerBranchItemsNull : kotlin.jvm.functions.Function1<ru.pelvovan.app.data.remote.ChatPeerMessage, kotlin.Nothing?> {
    override fun invoke(it: ru.pelvovan.app.data.remote.ChatPeerMessage) = null
}
