package ru.pelvovan.app.ui.admin

/** Черновик суммы: набранный текст и предложенное значение. */
private data class SumEdit(val text: String, val rec: String)
