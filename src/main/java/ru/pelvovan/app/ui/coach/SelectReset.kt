/*
 * Member callback that first passes null with parentError to setParentError, then passes resetOf
 * and the chosen GroupMember to setResetOf.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.GroupMember

private class SelectReset(
    private val parentError: MutableState<String?>,
    private val resetOf: MutableState<GroupMember?>
) : (GroupMember) -> Unit {
    override fun invoke(m: GroupMember) {
        setParentError(parentError, null)
        setResetOf(resetOf, m)
    }
}
