/*
 * Holds one immutable snapshot of the receipts tab and derives every visible list from items on
 * each access. A receipt with an id counts as issued whatever its other fields say. Unissued
 * receipts split three ways: before-start ones, ones with paidSum above zero, and the rest, which
 * wait for payment. A before-start receipt never lands in waiting or paidNoReceipt. The fields are
 * never changed in place, so any update makes a new copy.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.MoneyReceiptsAuto
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.ui.admin.kidNoAsked
import ru.pelvovan.app.ui.admin.kidNoQuery

/**
 * Состояние вкладки «Чеки»: месяц, выпущенное, спорное, отбор.
 */
data class ReceiptsState(
    val month: String = today().take(7),
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val items: List<MoneyReceipt> = emptyList(),
    val disputes: List<PoolRequest> = emptyList(),
    val query: String = "",
    val busy: Boolean = false,
    val viewing: ViewedFile? = null,
    /** Главный выключатель автопечати: null — не узнали. */
    val auto: MoneyReceiptsAuto? = null,
) {
    /** Выпущенные: у чека уже есть id. */
    val issued: List<MoneyReceipt> get() = items.filter { it.id != null }

    /** Автопечать известна и выключена. */
    val autoPaused: Boolean get() = auto?.enabled == false

    /** Выпущенные, но ещё не напечатанные. */
    val fresh: List<MoneyReceipt> get() = issued.filter { it.printedAt == null }

    /** Ждут оплаты: чек ещё не выпущен и оплат нет. */
    val waiting: List<MoneyReceipt> get() =
        items.filter { it.id == null && !it.isBeforeStart && it.paidSum() <= 0.0 }

    /** Оплачено, но чек ещё не выпущен. */
    val paidNoReceipt: List<MoneyReceipt> get() =
        items.filter { it.id == null && !it.isBeforeStart && it.paidSum() > 0.0 }

    /** Начисления до начала занятий. */
    val beforeStart: List<MoneyReceipt> get() = items.filter { it.isBeforeStart }

    /** Что видно на вкладке: строка поиска сужает все части списка сразу. */
    val shown: List<MoneyReceipt>
        get() {
            // The trimmed query gets the same foldYo treatment as the names below, so both sides
            // compare in one form.
            val q = query.trim().foldYo()
            // A blank or all-space query applies no filter at all.
            if (q.isEmpty()) return items
            // When kidNoAsked returns a number, names are ignored and only an exact accountNo text
            // match counts.
            kidNoAsked(query)?.let { no -> return items.filter { it.accountNo?.toString() == no } }
            // Пятизначный номер ищется вместе с именами и группой.
            val no = kidNoQuery(query).takeIf { it.length == 5 && it.all(Char::isDigit) }
            // Each receipt matches if the folded query is a substring of either name string, or if
            // it matches the account number.
            return items.filter { r ->
                val name = listOfNotNull(r.athleteName, r.contactName, r.groupName).joinToString(" ")
                // The middle name goes right after the athlete name, so a query spanning first and
                // middle name still matches.
                val nameMiddle = listOfNotNull(r.athleteName, r.athleteMiddleName, r.contactName, r.groupName)
                    .joinToString(" ")
                // no stays null unless kidNoQuery yields exactly five digits; with "12345" a
                // receipt matches by account 12345 or by any name containing it.
                q in name.foldYo() || q in nameMiddle.foldYo() || (no != null && r.accountNo?.toString() == no)
            }
        }
}
