/*
 * Lists the client screen's sections, each paired with a Russian display title.
 */
package ru.pelvovan.app.ui.client

/**
 * Declaration order sets each constant's ordinal and the iteration order of entries.
 */
enum class ClientSection(val title: String) {
    Schedule("Расписание"),
    Children("Дети"),
    Receipts("Квитанции"),
    Write("Написать в бассейн"),
    Chat("Чаты"),
    Guardians("Второй родитель"),
    Events("Мероприятия"),
    Support("Техподдержка"),
}
