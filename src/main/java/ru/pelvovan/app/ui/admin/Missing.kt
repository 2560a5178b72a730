/*
 * Lists the kinds of missing item, each with a Russian title, a reminder label and a short kind
 * code.
 */
package ru.pelvovan.app.ui.admin

enum class Missing(val title: String, val remind: String, val kind: String) {
    CERT("Справка", "Напомнить о справке", "cert"),
    UNPAID("Оплата", "Напомнить об оплате", "payment"),
    DOCS("Договор", "Напомнить про анкету", "docs"),
}
