package ru.pelvovan.app.ui.owner

/** Tone of a KPI number. */
private enum class KpiTone { Plain, Ok, Warn, Bad }
