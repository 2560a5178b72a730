package ru.pelvovan.app.ui.common

/** Строка журнала: имя, место, заметка, ячейки и итог. */
private class JournalRow(val name: String, val place: Place, val note: String?, val cells: List<Shown>, val total: String)
