package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.ChatMessage

/**
 * Prefix of a staff message's context that marks a birthday greeting.
 */
const val BIRTHDAY_MARK = "\uD83C\uDF82"

/** Поздравление с днём рождения: сообщение от сотрудника, контекст которого начинается с [BIRTHDAY_MARK]. */
fun isBirthdayMessage(m: ChatMessage): Boolean = m.fromStaff && m.context?.startsWith(BIRTHDAY_MARK) == true
