/*
 * A per-chat function that returns null for every chat it receives.
 */
package ru.pelvovan.app.ui.coach

private object CoachChatParentsItemsNullB : kotlin.jvm.functions.Function1<ru.pelvovan.app.data.remote.ChatCoachRow, kotlin.Nothing?> {
    override fun invoke(it: ru.pelvovan.app.data.remote.ChatCoachRow) = null
}
