package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachSignupCreated

/**
 * A coach request the coach filed, with the server's result. [fixed]
 * marks a schedule fix.
 */
data class SentCoachRequest(
    val who: String,
    val result: CoachSignupCreated,
    val fixed: Boolean,
)
