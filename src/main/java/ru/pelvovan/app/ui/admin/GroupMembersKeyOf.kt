/*
 * Turns a list index into a list key by passing the GroupMember at that index to the given
 * function.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.GroupMember

class GroupMembersKeyOf(
    private val key: (GroupMember) -> Any,
    private val items: List<GroupMember>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
