package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.ChatMessage

// Что спросить: само сообщение и куда его передать — администратору либо в поддержку.
data class HandoffAsk(val message: ChatMessage, val target: Handoff)
