package ru.pelvovan.app.ui.admin

/** Сколько продано — и до какого числа действует. */
data class SoldSubscription(val athleteId: String, val amount: Int, val validTo: String)
