package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachFamilyHint
import ru.pelvovan.app.data.remote.CoachRequestCounts
import ru.pelvovan.app.data.remote.CoachRequestItem
import ru.pelvovan.app.data.remote.Group

/** UI-состояние экрана запросов тренеру. */
data class CoachRequestsState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val failed: Boolean = false,
    val items: List<CoachRequestItem> = emptyList(),
    val counts: CoachRequestCounts = CoachRequestCounts(),
    val groups: List<Group> = emptyList(),
    val groupsLoading: Boolean = false,
    val groupsFailed: Boolean = false,
    /** Открытая форма записи, если есть. */
    val form: CoachSignupForm? = null,
    /** Подсказка по семье для формы. */
    val hint: CoachFamilyHint? = null,
    /** Последняя отправленная заявка. */
    val sent: SentCoachRequest? = null,
)
