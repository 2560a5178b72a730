package ru.pelvovan.app.ui.admin.sections

/** Клетка недели: день, начало, дорожка и то, что в ней. */
data class WeekCell(val date: String, val from: String, val lane: Int, val here: List<WeekSpot>)
