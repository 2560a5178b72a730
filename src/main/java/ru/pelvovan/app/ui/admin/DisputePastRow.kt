package ru.pelvovan.app.ui.admin

// Строка «как было»: месяц, цена курса, сколько внесено, внутренняя оплата, доплата
data class DisputePastRow(
    val kind: String,
    val period: String,
    val price: Double,
    val paid: Double,
    val inner: Double,
    val owed: Double = 0.0,
)
