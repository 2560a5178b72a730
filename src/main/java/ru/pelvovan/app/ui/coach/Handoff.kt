package ru.pelvovan.app.ui.coach

/** Куда передать вопрос: администратору или в поддержку. */
enum class Handoff { Admin, Support }
