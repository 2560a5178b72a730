/*
 * Holds an immutable snapshot of the coach profile screen: the loaded response, an editable form
 * copy, progress and error flags, photo data, messages, calendar overview, and two URL fields with
 * their own dirty flags.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.data.remote.CoachCalendarOverview
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.CoachProfileResponse

/**
 * The defaults describe the state before any load starts; as a data class, it is changed through
 * copy, which yields a new instance.
 */
data class CoachProfileState(
    val loading: Boolean = false,
    val failed: Boolean = false,
    val loaded: CoachProfileResponse? = null,
    val form: CoachProfileData = CoachProfileData(),
    val dirty: Boolean = false,
    val sending: Boolean = false,
    val uploading: Boolean = false,
    val photo: ImageBitmap? = null,
    val photoFor: String? = null,
    val photoFailed: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val personalUrl: String = "",
    val personalUrlDirty: Boolean = false,
    val personalSaving: Boolean = false,
    val maxUrl: String = "",
    val maxUrlDirty: Boolean = false,
    val calendar: CoachCalendarOverview? = null,
    val overBusySaving: Boolean = false,
)
