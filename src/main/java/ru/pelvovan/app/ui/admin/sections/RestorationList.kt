/*
 * Three fixed list views, each with its own display title.
 */
package ru.pelvovan.app.ui.admin.sections

internal enum class RestorationList(val title: String) {
    Kids("По детям"),
    Groups("По группам"),
    Months("По месяцам"),
}
