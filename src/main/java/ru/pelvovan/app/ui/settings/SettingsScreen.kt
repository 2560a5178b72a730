package ru.pelvovan.app.ui.settings

const val RECOVERY_EMAIL_NOTE =
    "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту"

// Роли, которые живут только на вебе: в приложении между ними не переключаемся.
private val WEB_ONLY_ROLES = setOf("rent")

/**
 * Unknown roles are shown as their raw code.
 */
fun roleTitle(role: String) = when (role) {
    "admin", "owner" -> "Администратор"
    "coach" -> "Тренер"
    "editor" -> "Редактор блога"
    "support" -> "Техподдержка"
    "client" -> "Клиент"
    "rent" -> "Аренда"
    "sauna" -> "Сауна"
    "accountant" -> "Бухгалтерия"
    else -> role
}

// Подпись текущей роли для строки «вы сейчас …»; сауна идёт отдельной формулировкой.
fun roleNow(role: String): String =
    if (role == "sauna") "в роли «Сауна»" else roleTitle(role).lowercase()

fun switchableRoles(roles: List<String>, currentRole: String): List<String> {
    // Административная роль — одна: owner перекрывает admin.
    val adminRole = when {
        "owner" in roles -> "owner"
        "admin" in roles -> "admin"
        else -> null
    }

    // Администратору или тренеру клиентскую роль отдельно не предлагаем.
    val isStaff = adminRole != null || "coach" in roles

    val base = buildList {
        adminRole?.let { add(it) }
        roles.distinct()
            .filter {
                // Both admin roles are dropped here because the one chosen above already heads the
                // list.
                it != "owner" && it != "admin" &&
                    it !in WEB_ONLY_ROLES &&
                    !(isStaff && it == "client")
            }
            .forEach { add(it) }
    }
    // При наличии owner текущую роль admin считаем owner'ом; список нужен,
    // только если в нём есть роль, отличная от текущей.
    val current = if (currentRole == "admin" && adminRole == "owner") "owner" else currentRole
    // Example: roles [admin, owner, client] with current admin give base [owner]; current maps to
    // owner, so an empty list is returned.
    return if (base.any { it != current }) base else emptyList()
}

// Пустое поле допустимо; иначе — простая проверка формата адреса.
fun emailLooksValid(value: String): Boolean {
    val trimmed = value.trim()
    // Whitespace-only input trims to empty and passes; "a@b" fails for lack of a dot after @.
    return trimmed.isEmpty() || trimmed.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
}
