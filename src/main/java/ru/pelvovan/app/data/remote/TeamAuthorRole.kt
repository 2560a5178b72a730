package ru.pelvovan.app.data.remote

/**
 * Роли автора записи в ленте команды с «говорящей» подписью.
 */
object TeamAuthorRole {
    /**
     * Matched case-sensitively in words(); any other spelling or role yields null.
     */
    const val ADMIN = "admin"
    const val COACH = "coach"

    /** «тренер» / «администратор» — или null для прочих ролей. */
    fun words(role: String?): String? = when (role) {
        COACH -> "тренер"
        ADMIN -> "администратор"
        else -> null
    }
}
