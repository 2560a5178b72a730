package ru.pelvovan.app.ui.client

/** The steps of connecting the MAX bot, each with its title. */
internal enum class MaxBotStep(val title: String) {
    /**
     * Listed in connection sequence; declaration order sets each step's ordinal.
     */
    Connect("Сообщения бассейна — в MAX"),
    Start("Откройте MAX и нажмите «Начать»"),
    Confirm("Откройте бота и нажмите «Да, присылать»"),
    On("MAX-бот подключён"),
}
