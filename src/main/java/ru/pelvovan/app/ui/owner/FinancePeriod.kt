/*
 * Period choices for finance figures, each carrying its display title.
 */
package ru.pelvovan.app.ui.owner

enum class FinancePeriod(val title: String) {
  Month("Месяц"), Quarter("Квартал"), Year("Год"), Custom("Свой"),
}
