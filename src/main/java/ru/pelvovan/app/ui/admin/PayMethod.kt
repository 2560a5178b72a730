package ru.pelvovan.app.ui.admin

// Способ оплаты.
internal data class PayMethod(val key: String, val title: String, val note: String)
