package ru.pelvovan.app.ui.admin

// Способ оплаты.
private data class PayMethod(val key: String, val title: String, val note: String)
