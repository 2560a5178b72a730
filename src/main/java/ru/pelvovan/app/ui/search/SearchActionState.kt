/*
 * Immutable UI state for actions on one search target: the target, its phone, progress, error,
 * reset result and phone-change notice.
 */
package ru.pelvovan.app.ui.search

import ru.pelvovan.app.data.remote.PasswordResetResponse
import ru.pelvovan.app.data.remote.SearchTarget

data class SearchActionState(
    val target: SearchTarget? = null,
    val phone: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val temp: PasswordResetResponse? = null,
    val changed: PhoneChanged? = null,
)
