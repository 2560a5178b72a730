package ru.pelvovan.app.ui.admin

/** Ячейки больничного и их суммы. */
data class SickCellsChoice(
    /** Ключ ячейки → сумма. */
    val amounts: Map<String, Double>,
    /** Ключ ячейки → сумма, которую ученик уже видел. */
    val seen: Map<String, Double>,
)
