package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.data.remote.Group

// ── Форма «Добавить клиента» ──

data class NewClientForm(
    val year: String = "",
    val child: String = "",
    val phone: String = "",
    val parentName: String = "",
    val comment: String = "",
    val groupId: String? = null,
    val groups: List<Group> = emptyList(),
    val loadingGroups: Boolean = false,
    val saving: Boolean = false,
    val consent: Boolean = false,
    val twins: TwinsFound? = null,    // найденный двойник
) {
    /**
     * The length check rejects forms like "+2000", which parse to 2000 but are not four plain
     * digits.
     */
    val yearValid get() = year.toIntOrNull()?.let { it in 1920..2100 && year.length == 4 } == true
    val phoneValid get() = phoneComplete(phone)
    // «Фамилия Имя»: фамилия — до первого пробела (или всё имя, если пробела нет), имя — всё остальное.
    val childLast get() = child.trim().substringBefore(' ').trim()
    /**
     * A single word gives an empty first name, because the default for a missing space is "".
     */
    val childFirst get() = child.trim().substringAfter(' ', "").trim()
    /**
     * Parent name, comment and group are optional, but consent is required.
     */
    val canSave get() = yearValid && phoneValid && child.trim().length > 2 &&
        consent && !saving
}
