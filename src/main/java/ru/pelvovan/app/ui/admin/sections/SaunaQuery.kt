package ru.pelvovan.app.ui.admin.sections

/**
 * The search text as words and as phone numbers.
 */
data class SaunaQuery(val words: List<String>, val phones: List<String>)
