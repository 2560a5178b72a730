/*
 * Orders pairs by first string only, using String.compareTo ordering.
 */
package ru.pelvovan.app.ui.admin.sections

internal class SortedByFirst<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int = a.first.compareTo(b.first)
}
