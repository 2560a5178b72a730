/*
 * Turns a list index into a content type by passing the GroupMember at that index to the given
 * function.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.GroupMember

class GroupMembersContentTypeOf(
    private val contentType: (GroupMember) -> Any?,
    private val items: List<GroupMember>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws here.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
