package ru.pelvovan.app.ui.admin.sections

/** Половина журнала: записи сотрудников или клиентов. */
enum class JournalHalf(val key: String, val title: String) {
    /**
     * Staff comes first and is the default half in JournalState.
     */
    Staff("staff", "Сотрудники"),
    Clients("clients", "Клиенты"),
}
