/*
 * Member callback that first passes null with parentError to setParentError, then passes phoneOf
 * and the chosen GroupMember to setPhoneOf.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.GroupMember

private class SelectPhone(
    private val parentError: MutableState<String?>,
    private val phoneOf: MutableState<GroupMember?>
) : (GroupMember) -> Unit {
    override fun invoke(m: GroupMember) {
        setParentError(parentError, null)
        setPhoneOf(phoneOf, m)
    }
}
