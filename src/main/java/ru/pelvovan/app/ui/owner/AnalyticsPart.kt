package ru.pelvovan.app.ui.owner

/** Блок аналитики владельца. */
enum class AnalyticsPart(val title: String) {
    /**
     * Today is the default part in AnalyticsState.
     */
    Today("Сегодня"),
    Money("Деньги"),
    Club("Клуб"),
    Coaches("Тренеры"),
}
