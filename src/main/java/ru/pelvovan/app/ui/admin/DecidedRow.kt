package ru.pelvovan.app.ui.admin

// Одна строка о принятом решении: кто, что и с каким итогом
data class DecidedRow(val who: String, val kind: String, val result: String, val ok: Boolean)
