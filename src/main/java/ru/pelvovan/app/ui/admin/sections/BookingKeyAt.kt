package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

// Ключ элемента по его индексу в списке
class BookingKeyAt(
    private val key: (SaunaBooking) -> Any,
    private val items: List<SaunaBooking>,
) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
