package ru.pelvovan.app.ui.admin

/** Подпись присутствия ученика и её тон. */
data class PresenceLabel(val text: String, val tone: PresenceTone)
