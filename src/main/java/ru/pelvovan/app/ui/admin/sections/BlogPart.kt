package ru.pelvovan.app.ui.admin.sections

/** Подраздел блога. */
enum class BlogPart(val title: String) { News("Новости"), Articles("Полезная информация") }
