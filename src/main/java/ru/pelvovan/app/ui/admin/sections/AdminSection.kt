/*
 * Enumerates the admin panel sections, each with a fixed Russian title string. The declaration
 * order is the order of values() and sets each entry's ordinal.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Разделы админ-панели.
 */
enum class AdminSection(val title: String) {
    Money("Оплаты"),
    Receipts("Квитанции"),
    Sessions("Тренировки"),
    Schedule("Расписание чаши"),
    LaneBook("Забронировать дорожку"),
    Questions("Чаты"),
    Notifications("Уведомления"),
    Attention("На обзвон"),
    Events("Мероприятия"),
    Hall("Зал славы"),
    News("Блог"),
    Register("Ведомость за месяц"),
    SickRestorations("Восстановления по больничным"),
    Journal("Журнал действий"),
    ShootConsent("Согласие на съёмку"),
    PoolSettings("Настройки бассейна"),
    Sauna("Сауна"),
}
