package ru.pelvovan.app

import org.jetbrains.compose.resources.DrawableResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.tile_client_awards
import ru.pelvovan.app.resources.tile_client_certificate
import ru.pelvovan.app.resources.tile_client_children
import ru.pelvovan.app.resources.tile_client_chats
import ru.pelvovan.app.resources.tile_client_documents
import ru.pelvovan.app.resources.tile_client_events
import ru.pelvovan.app.resources.tile_client_media
import ru.pelvovan.app.resources.tile_client_notifications
import ru.pelvovan.app.resources.tile_client_receipts
import ru.pelvovan.app.resources.tile_client_schedule
import ru.pelvovan.app.resources.tile_client_support
import ru.pelvovan.app.resources.tile_coach_absent
import ru.pelvovan.app.resources.tile_coach_calendar
import ru.pelvovan.app.resources.tile_coach_chats
import ru.pelvovan.app.resources.tile_coach_groups
import ru.pelvovan.app.resources.tile_coach_handovers
import ru.pelvovan.app.resources.tile_coach_journal
import ru.pelvovan.app.resources.tile_coach_notifications
import ru.pelvovan.app.resources.tile_coach_personal
import ru.pelvovan.app.resources.tile_coach_profile
import ru.pelvovan.app.resources.tile_coach_requests
import ru.pelvovan.app.resources.tile_coach_schedule
import ru.pelvovan.app.resources.tile_coach_support
import ru.pelvovan.app.resources.tile_kid_guardian
import ru.pelvovan.app.resources.tile_kid_memo
import ru.pelvovan.app.resources.tile_staff_clients
import ru.pelvovan.app.resources.tile_staff_coaches
import ru.pelvovan.app.resources.tile_staff_events
import ru.pelvovan.app.resources.tile_staff_finance
import ru.pelvovan.app.resources.tile_staff_groups
import ru.pelvovan.app.resources.tile_staff_hall
import ru.pelvovan.app.resources.tile_staff_journal
import ru.pelvovan.app.resources.tile_staff_notifications
import ru.pelvovan.app.resources.tile_staff_pool
import ru.pelvovan.app.resources.tile_staff_receipts
import ru.pelvovan.app.resources.tile_staff_sauna
import ru.pelvovan.app.resources.tile_staff_sessions
import ru.pelvovan.app.resources.tile_staff_settings
import ru.pelvovan.app.resources.tile_staff_shifts
import ru.pelvovan.app.resources.tile_staff_sick
import ru.pelvovan.app.resources.tile_staff_summary
import ru.pelvovan.app.resources.tile_support_desk

/**
 * Иллюстрация плитки на главном экране роли [role] по заголовку [title];
 * null — если для плитки иллюстрации нет.
 */
internal fun tileArt(role: String, title: String): DrawableResource? = when (role) {
    "coach"      -> coachArt(title)
    "sauna"      -> staffArt(title)
    "support"    ->
        when (title) {
            "Техподдержка" -> Res.drawable.tile_support_desk
            "Уведомления" -> Res.drawable.tile_staff_notifications
            else -> null
        }
    "owner", "admin", "editor", "accountant" -> staffArt(title)
    else -> clientArt(title)
}

/** Плитки кабинета тренера. */
private fun coachArt(title: String): DrawableResource? = when (title) {
    "Расписание чаши" -> Res.drawable.tile_staff_pool
    "Интеграция с другим календарём" -> Res.drawable.tile_coach_calendar
    "Моё расписание" -> Res.drawable.tile_coach_schedule
    "Мои группы" -> Res.drawable.tile_coach_groups
    "Мои заявки" -> Res.drawable.tile_coach_requests
    "Передачи" -> Res.drawable.tile_coach_handovers
    "Журнал" -> Res.drawable.tile_coach_journal
    "Не ходят" -> Res.drawable.tile_coach_absent
    "Добавить ребёнка" -> Res.drawable.tile_coach_requests
    "Персональные тренировки" -> Res.drawable.tile_coach_personal
    "Анкета" -> Res.drawable.tile_coach_profile
    "Техподдержка" -> Res.drawable.tile_coach_support
    "Чаты" -> Res.drawable.tile_coach_chats
    "Уведомления" -> Res.drawable.tile_coach_notifications
    else -> null
}

/** Плитки кабинета клиента. */
private fun clientArt(title: String): DrawableResource? = when (title) {
    "Расписание" -> Res.drawable.tile_client_schedule
    "Квитанции" -> Res.drawable.tile_client_receipts
    "Мероприятия" -> Res.drawable.tile_client_events
    "Документы" -> Res.drawable.tile_client_documents
    "Успехи" -> Res.drawable.tile_client_awards
    "Памятка" -> Res.drawable.tile_kid_memo
    "Приложить справку" -> Res.drawable.tile_client_certificate
    "Дети" -> Res.drawable.tile_client_children
    "Написать в бассейн" -> Res.drawable.tile_coach_chats
    "Второй родитель" -> Res.drawable.tile_kid_guardian
    "Чаты" -> Res.drawable.tile_client_chats
    "Уведомления" -> Res.drawable.tile_client_notifications
    "Техподдержка" -> Res.drawable.tile_client_support
    "Фото и видео" -> Res.drawable.tile_client_media
    else -> null
}

/** Плитки кабинета персонала. */
private fun staffArt(title: String): DrawableResource? = when (title) {
    "Журнал действий" -> Res.drawable.tile_staff_journal
    "Уведомления" -> Res.drawable.tile_staff_notifications
    "Тренировки" -> Res.drawable.tile_staff_sessions
    "Тренеры" -> Res.drawable.tile_staff_coaches
    "Настройки бассейна" -> Res.drawable.tile_staff_settings
    "Расписание чаши" -> Res.drawable.tile_staff_pool
    "Клиенты" -> Res.drawable.tile_staff_clients
    "Группы" -> Res.drawable.tile_staff_groups
    "Финансы" -> Res.drawable.tile_staff_finance
    "Сводка" -> Res.drawable.tile_staff_summary
    "Аналитика" -> Res.drawable.tile_staff_finance
    "Бухгалтерия" -> Res.drawable.tile_client_receipts
    "Заявки в техподдержку" -> Res.drawable.tile_client_support
    "Техподдержка" -> Res.drawable.tile_client_support
    "Восстановления по больничным" -> Res.drawable.tile_staff_sick
    "Смены" -> Res.drawable.tile_staff_shifts
    "На обзвон" -> Res.drawable.tile_coach_support
    "Кому напомнить" -> Res.drawable.tile_coach_notifications
    "Блог" -> Res.drawable.tile_coach_requests
    "Согласие на съёмку" -> Res.drawable.tile_client_certificate
    "Квитанции" -> Res.drawable.tile_staff_receipts
    "Зал славы" -> Res.drawable.tile_staff_hall
    "Чаты" -> Res.drawable.tile_coach_chats
    "Мероприятия" -> Res.drawable.tile_staff_events
    "Ведомость за месяц" -> Res.drawable.tile_coach_journal
    "Сауна" -> Res.drawable.tile_staff_sauna
    "Оплаты" -> Res.drawable.tile_client_receipts
    else -> null
}
