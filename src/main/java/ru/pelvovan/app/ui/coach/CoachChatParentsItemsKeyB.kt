/*
 * Adapts a per-chat key function to the index-based key lookup a lazy list uses.
 */
package ru.pelvovan.app.ui.coach

private class CoachChatParentsItemsKeyB(
    private val key: kotlin.jvm.functions.Function1<ru.pelvovan.app.data.remote.ChatCoachRow, kotlin.Any>,
    private val items: List<ru.pelvovan.app.data.remote.ChatCoachRow>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any> {
    /**
     * Fetches the chat at index, then returns whatever key the supplied function gives for it.
     */
    override fun invoke(index: kotlin.Int): kotlin.Any = key(items[index])
}
