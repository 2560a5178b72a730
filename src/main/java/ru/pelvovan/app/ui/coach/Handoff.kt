package ru.pelvovan.app.ui.coach

/** Куда передать вопрос: администратору или в поддержку. */
internal enum class Handoff { Admin, Support }
