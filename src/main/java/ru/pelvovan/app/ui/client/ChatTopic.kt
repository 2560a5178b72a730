/*
 * Enumerates chat topics, each pairing a lowercase key and a Russian display title with a TopicTo
 * value; several topics can share one TopicTo.
 */
package ru.pelvovan.app.ui.client

enum class ChatTopic(val key: String, val title: String, val to: TopicTo) {
    Skip("skip", "Ребёнок пропустит тренировку или опоздает", TopicTo.Coach),
    Coach("coach", "Вопрос тренеру: как занимается, что взять с собой", TopicTo.Coach),
    Payment("payment", "Оплата, квитанции, абонемент", TopicTo.Office),
    /**
     * Cert is the only topic mapped to TopicTo.Cert, while TopicTo.Office collects four topics.
     */
    Cert("cert", "Справка или больничный", TopicTo.Cert),
    Schedule("schedule", "Расписание, перевод в другую группу, записать ещё ребёнка", TopicTo.Office),
    App("app", "Не работает приложение или сайт", TopicTo.Support),
    Complaint("complaint", "Жалоба или предложение", TopicTo.Office),
    Other("other", "Другое", TopicTo.Office),
}
