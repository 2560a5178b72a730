/*
 * Gives every group member a null content type.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.GroupMember

object GroupMembersNullContentType : Function1<GroupMember, Nothing?> {
    override fun invoke(item: GroupMember): Nothing? = null
}
