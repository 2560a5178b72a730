package ru.pelvovan.app.ui.common

/** Редактируемое время: индекс [slot] и признак начала [start]. */
internal data class TimeTarget(val slot: Int, val start: Boolean)
