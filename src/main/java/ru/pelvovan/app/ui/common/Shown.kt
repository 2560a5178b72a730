package ru.pelvovan.app.ui.common

/** Показываемая ячейка и необязательная подпись под ней. */
private class Shown(val cell: Cell, val sub: String? = null)
