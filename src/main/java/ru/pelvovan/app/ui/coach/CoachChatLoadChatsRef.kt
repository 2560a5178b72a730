/*
 * Wraps the view model's chat-loading call as a no-argument function object, so it can be passed
 * where a callback is expected.
 */
package ru.pelvovan.app.ui.coach

private class CoachChatLoadChats(private val receiver: CoachViewModel) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() { receiver.loadChats() }
}
