package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.ui.common.StartChoice

/**
 * Form a coach fills in to sign up a child.
 */
data class CoachSignupForm(
    // null = a new application; set = the id of the returned application being fixed.
    val fixId: String? = null,
    val phone: String = "",
    val parentName: String = "",
    val lastName: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val birthDate: String = "",
    val birthYear: Int? = null,
    val groupId: String? = null,
    val comment: String = "",
    val consent: Boolean = false,
    val start: StartChoice = StartChoice(),
    val startUnchecked: Boolean = false,
    val sending: Boolean = false,
    /** The note attached to a returned application. */
    val returnNote: String? = null,
    val error: String? = null,
) {
    /** The year read from the first four characters of the birth date,
     * falling back to [birthYear]. */
    val year: Int? get() = birthDate.take(4).toIntOrNull() ?: birthYear

    /** The missing fields — non-empty means the form can't be sent yet. */
    val missing: List<String> get() = buildList {
        if (!phoneComplete(phone)) add("телефон")
        if (parentName.isBlank()) add("ФИО родителя")
        // The middle name is not required.
        if (lastName.isBlank() || firstName.isBlank()) add("фамилия и имя ребёнка")
        // Either a full birth date or a bare year is enough.
        if (birthDate.isBlank() && birthYear == null) add("дата рождения")
        if (groupId == null) add("группа")
        if (!start.readyFor(groupId)) add("дата начала занятий")
    }

    /**
     * Consent is checked here rather than in missing, so it is never listed as a missing field;
     * sending blocks a second submit while it is set.
     */
    val canSend: Boolean get() = missing.isEmpty() && consent && !sending
}
