package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

// Тип содержимого элемента по умолчанию — не задан
object NullItemContentTypeLazy : (SaunaBooking) -> Any? {
    /**
     * Returns null for every booking; the booking itself is ignored.
     */
    override fun invoke(item: SaunaBooking): Any? = null
}
