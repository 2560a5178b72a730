package ru.pelvovan.app.ui.owner

/** A single headline number in the KPI row. */
private data class Kpi(
    val title: String,
    val value: String,
    val note: String,
    val tone: KpiTone = KpiTone.Plain,
)
