package ru.pelvovan.app.ui.admin

// ── Конструктор группы ──

internal data class NewGroupForm(
    val name: String = "",
    val discipline: String = "classic",
    val years: Set<Int> = emptySet(),
    val coachId: String? = null,
    val capacity: String = "12",
    val slots: List<NewSlot> = emptyList(),
    val saving: Boolean = false,
    val nameTouched: Boolean = false,   // пользователь сам назвал группу
) {
    /**
     * Capacity and coach are not checked here.
     */
    val canSave get() = name.isNotBlank() && years.isNotEmpty() && slots.isNotEmpty() && !saving

    // Подставляет имя из дисциплины, годов рождения и занятий, если пользователь не назвал группу сам.
    fun renamed(): NewGroupForm {
        // A name the user typed is never overwritten.
        if (nameTouched) return this
        // Any discipline other than "fins" or "sync" is named "Плавание".
        val discPart = when (discipline) {
            "fins" -> "В ластах"; "sync" -> "Синхронное"; else -> "Плавание"
        }
        val yearText = yearsTitle(years)
        val slotText = slotsTitle(slots)
        // Blank year or slot text is dropped, so the name never has double spaces or empty
        // brackets.
        val auto = listOfNotNull(discPart, yearText.takeIf { it.isNotBlank() })
            .joinToString(" ") + (if (slotText.isBlank()) "" else " ($slotText)")
        return copy(name = auto)
    }
}
