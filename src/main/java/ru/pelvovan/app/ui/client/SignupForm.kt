package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GuardianAskBody
import ru.pelvovan.app.data.remote.SecondParentMatch
import ru.pelvovan.app.ui.common.StartChoice

/**
 * Черновик записи. [canSend] требует, чтобы совпадение у другого родителя ([match]) не было найдено.
 */
data class SignupForm(
    val birthDate: String = "", // YYYY-MM-DD или ""
    val year: String = "",
    val lastName: String = "",
    val firstName: String = "",
    val parentName: String = "",
    val groupId: String? = null,
    val groups: List<Group> = emptyList(),
    val loadingGroups: Boolean = false,
    val consent: Boolean = false,
    val start: StartChoice = StartChoice(),
    val match: SecondParentMatch? = null,
) {
    /**
     * The length check rejects padded input such as "02000", which toIntOrNull reads as 2000 and
     * the range alone would accept.
     */
    val yearValid: Boolean
        get() = year.toIntOrNull()?.let { it in 1920..2100 && year.length == 4 } == true

    /**
     * Sending stays blocked while a second-parent match is set.
     */
    val canSend: Boolean
        get() = yearValid && lastName.isNotBlank() && firstName.isNotBlank() && consent &&
                start.readyFor(groupId) && match == null

    /** Запрос на поиск совпадения у другого родителя; null, пока не заполнены фамилия, имя и полная дата. */
    val secondParentProbe: GuardianAskBody?
        get() = if (lastName.isNotBlank() && firstName.isNotBlank() && birthDate.length == 10)
            /**
             * Length 10 means a full YYYY-MM-DD; names are trimmed and the date is sent as is.
             */
            GuardianAskBody(
                childLastName = lastName.trim(),
                childFirstName = firstName.trim(),
                childBirthDate = birthDate,
            ) else null
}
