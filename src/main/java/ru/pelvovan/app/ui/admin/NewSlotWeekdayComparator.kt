/*
 * Compares list items as NewSlot values, ordered by weekday.
 */
package ru.pelvovan.app.ui.admin

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Сортирует слоты по дню недели. */
class NewSlotWeekdayComparator<T> : Comparator<T> {
    /**
     * An argument that is not a NewSlot makes the cast throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as NewSlot).weekday, (b as NewSlot).weekday)
}
