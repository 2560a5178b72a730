/*
 * Nine settings pages are declared here, and their order sets each page's ordinal and its place in
 * entries and values().
 */
package ru.pelvovan.app.ui.admin.sections

/** Страницы раздела «Настройки» с их заголовками. */
enum class SettingsPage(val title: String) {
    Info("О бассейне"),
    Timeline("Как проходят тренировки"),
    Checklist("Что взять с собой"),
    Rules("Правила посещения"),
    Directions("Направления"),
    Prices("Цены на учебный год"),
    Coaches("Анкеты тренеров"),
    Closures("Закрытие бассейна"),
    Announcements("Объявления на сайте"),
}
