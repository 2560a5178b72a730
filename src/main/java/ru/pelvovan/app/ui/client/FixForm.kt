/*
 * Holds the state of a form that corrects a request, keeping entered values beside their initial
 * ones, and derives validation flags from them. canSend combines the loading and sending flags,
 * the name and year checks and, for signup requests, the start choice. namesKey and
 * looksLikeParent compare names normalized by norm with the parent's names, to notice when matches
 * need confirmation.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.ui.common.StartChoice

data class FixForm(
    val requestId: String,
    val kind: String,   // "signup" — заявка на запись
    val athleteId: String,
    val note: String?,
    val lastName: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val year: String = "",
    val birthDate: String = "",
    val initialLastName: String = "",
    val initialFirstName: String = "",
    val initialMiddleName: String = "",
    val initialYear: String = "",
    val initialBirthDate: String = "",
    val enrolled: Boolean = false,
    val guarded: Boolean = false,
    val askDate: Boolean = false,
    val groupId: String? = null,
    val initialGroupId: String? = null,
    val initialGroupName: String? = null,
    val ownGroups: Set<String> = emptySet(),
    val groups: List<Group> = emptyList(),
    val loadingGroups: Boolean = false,
    val loading: Boolean = true,
    val parentLast: String? = null,
    val parentFirst: String? = null,
    val sameName: Boolean = false,
    val sameNameOk: String? = null,        // ключ совпадений, которые подтвердили
    val sending: Boolean = false,
    val error: String? = null,
    val needsDocuments: Boolean = false,
    val start: StartChoice = StartChoice(),
    val initialStart: String = "",        // исходное значение старта
) {
    /**
     * Reads the year as the first four characters of today(); toInt throws if they are not digits.
     */
    val thisYear get() = today().take(4).toInt()
    /**
     * Requires exactly four characters that parse to a year from 1920 to the current year, so
     * "1919", a future year or "19a5" all give false.
     */
    val yearValid get() = year.length == 4 && (year.toIntOrNull()?.let { it in 1920..thisYear } == true)
    /**
     * Guarded forms skip the name and year checks, and enrolled ones skip only the year check; for
     * example, an unguarded, unenrolled form with both names and year "1850" cannot be sent.
     */
    val canSend get() = !loading && !sending &&
        (guarded || (lastName.isNotBlank() && firstName.isNotBlank() && (enrolled || yearValid))) &&
        // заявка на запись без старта отправить нельзя
        (kind != "signup" || start.readyFor(groupId))

    /** ключ списка совпадений по ФИО, чтобы понять что сменилось */
    val namesKey: String
        get() = listOf(lastName, firstName, parentLast, parentFirst).joinToString("|") { norm(it) }

    /** ФИО спортсмена = ФИО родителя (не «за ребёнка» по умолчанию): тогда
     *  совпадение ожидаемо, нужен осознанный выбор. */
    val looksLikeParent: Boolean
        get() = !guarded && !parentLast.isNullOrBlank() && !parentFirst.isNullOrBlank() &&
            norm(lastName) == norm(parentLast) && norm(firstName) == norm(parentFirst)
}
