package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.pelvovan.app.data.remote.MissingRow

/** Сортирует строки по времени напоминания для текущей вкладки; без напоминания — в начало. */
class `MissingScreenKt$MissingScreen$lambda$23$0$0$$inlined$sortedBy$1`<T>(private val tabState: MutableState<String>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val tab = tabState.value
        val tab2 = tabState.value
        // A null reminder becomes the empty string, so it sorts before every row that has one.
        // Elements that are not MissingRow throw ClassCastException.
        return compareValues(remindedAt(tab, a as MissingRow) ?: "", remindedAt(tab2, b as MissingRow) ?: "")
    }
}
