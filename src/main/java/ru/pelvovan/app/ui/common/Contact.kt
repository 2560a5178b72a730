package ru.pelvovan.app.ui.common

/** Контакт: отображаемая строка, номер телефона и его цифры. */
internal data class Contact(val who: String, val phone: String, val digits: String)
