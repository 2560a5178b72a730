package ru.pelvovan.app.ui.client

import ru.pelvovan.app.PickedFile

/**
 * Черновик сообщения в чат: текст и необязательное вложение.
 */
class ChatDraft(val text: String, val file: PickedFile?)
