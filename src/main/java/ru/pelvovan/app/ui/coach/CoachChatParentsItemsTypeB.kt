/*
 * Adapts a per-chat content-type function to the index-based lookup a lazy list uses.
 */
package ru.pelvovan.app.ui.coach

private class CoachChatParentsItemsTypeB(
    private val contentType: kotlin.jvm.functions.Function1<ru.pelvovan.app.data.remote.ChatCoachRow, kotlin.Any?>,
    private val items: List<ru.pelvovan.app.data.remote.ChatCoachRow>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    /**
     * The result may be null; it is whatever contentType yields for items[index].
     */
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
