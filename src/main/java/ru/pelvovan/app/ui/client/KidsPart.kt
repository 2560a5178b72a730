/*
 * Enumerates page sections, each paired with the Russian title text it displays.
 */
package ru.pelvovan.app.ui.client

enum class KidsPart(val title: String) {
    Makeup("Доступно к восстановлению"),
    Pay("Оплата"),
    Docs("Допуск и бумаги"),
    Visits("Посещения"),
    Awards("Успехи"),
    Requests("Заявки в работе"),
}
