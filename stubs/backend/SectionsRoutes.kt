// Stand-in backend: routes of admin sections: payments, receipts, trainings, pool schedule and week, calls, events, hall, register, journal, consent, sick restorations, staff notifications.
package ru.pelvovan.backend

internal fun PoolBackend.sectionsRoutes() {
}
