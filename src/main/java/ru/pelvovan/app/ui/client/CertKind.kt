/*
 * Enumerates medical certificate kinds, each with a key, a display title and a short description.
 */
package ru.pelvovan.app.ui.client

/**
 * Виды медсправок; key — ключ вида справки.
 */
enum class CertKind(val key: String, val title: String, val about: String, val needsPeriod: Boolean = false) {
    ENTEROBIASIS("enterobiasis", "Энтеробиоз", "Допуск к воде. Действует три месяца."),
    /**
     * The only kind that sets needsPeriod; the other two keep the false default.
     */
    SICK_LEAVE("sick_leave", "Больничный", "Пропущенные тренировки вернут или пересчитают стоимость — решает администратор.", needsPeriod = true),
    CLEARANCE("clearance", "Группа здоровья", "С 12 лет — допуск к воде после проверки администратором."),
}
