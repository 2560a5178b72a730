package ru.pelvovan.app.ui.search

/** Номер для входа сменён: [text] — для тоста, [phone] — новый номер. */
data class PhoneChanged(val text: String, val phone: String)
