/*
 * Orders visits by startsAt in ascending order with compareValues; equal start times compare as
 * zero.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Visit

class ClientProgressVisitStartComparator : Comparator<Visit> {
    override fun compare(a: Visit, b: Visit): Int = compareValues(a.startsAt, b.startsAt)
}
