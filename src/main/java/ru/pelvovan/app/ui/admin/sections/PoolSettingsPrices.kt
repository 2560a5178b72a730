/*
 * Renders the admin page where pool prices are edited for each school year and passed to the view
 * model for saving. On entry it asks the view model to load prices and shows an error with retry
 * or a loading indicator until `state.prices` exists. It then keeps one saveable draft form per
 * year and compares each draft with the form built from the server values to decide whether the
 * page is dirty and which save buttons are enabled. A next-year save goes straight to
 * `vm.savePrices`. A current-year save first opens a confirmation dialog that lists the changed
 * figures, and the save callback closes that dialog.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.PoolPriceYear
import ru.pelvovan.app.data.remote.PoolPricesRequest
import ru.pelvovan.app.data.remote.PoolPricesResponse
import ru.pelvovan.app.data.remote.priceJson

/**
 * Inclusive upper bound for every price field: 1 000 000 passes and 1 000 000.01 fails.
 */
private const val PRICE_MAX = 1_000_000.0

/**
 * Builds the text form from a server year in the order firstChild, otherChildren, single,
 * singleAdult, personal. Its result is both the initial draft and the baseline that drafts are
 * compared against for dirtiness and for enabling save.
 */
private fun priceForm(y: PoolPriceYear) = PriceForm(
    numText(y.firstChild),
    numText(y.otherChildren),
    numText(y.single),
    numText(y.singleAdult),
    numText(y.personal),
)

/** Optional prices may be left blank; a required one may not. */
private fun priceError(text: String, optional: Boolean): String? {
    // Blankness is checked before parsing, so an optional field of spaces is accepted and a
    // required one gets the "enter a price" message.
    if (text.isBlank()) return if (optional) null else "Укажите цену"
    // Any text that `numIn` cannot turn into a number is reported as not a number in rubles.
    val v = numIn(text) ?: return "Числом, в рублях"
    // Range check example: "-5" and "1000001" both fail, while "0" and "1000000" pass.
    return if (v < 0.0 || v > PRICE_MAX) "От 0 до 1 000 000 ₽" else null
}

/** Whole amounts as money, fractional ones as the plain number with the ruble sign. */
private fun rub(value: Double?): String {
    if (value == null) return "не указано"
    // Whole-value test: 1500.0 becomes 1500, which converts back equal, so it goes to
    // `money(1500)`. 1500.5 becomes 1500, which is not equal, so it falls through to `numText`
    // plus the ruble sign.
    if (value == value.toLong().toDouble()) return money(value.toLong())
    return numText(value) + " ₽"
}

@Composable
fun PoolPricesPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // The `Unit` key makes this run once when the page enters composition, not on every
    // recomposition; a further load only happens through the retry button.
    LaunchedEffect(Unit) { vm.loadPrices() }
    val data = state.prices
    if (data == null) {
        // Nothing loaded yet: an error with retry, or a loading indicator.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader(SettingsPage.Prices.title, onBack = onClose)
            // With no data, a recorded load failure wins over the loading indicator.
            if (state.pricesFailed != null) {
                ErrorState("Цены не загрузились", state.pricesFailed, onRetry = vm::loadPrices)
            } else {
                Loading()
            }
        }
        return
    }

    // One draft per year, keyed by its school year.
    val drafts = data.years.map { p ->
        key(p.schoolYear) { rememberDraft(PriceForm.serializer(), p) { priceForm(p) } }
    }
    // The page counts as dirty when any year's draft differs from the form rebuilt from that
    // year's server values.
    val dirty = data.years.indices.any { drafts[it].value != priceForm(data.years[it]) }
    // Holds the school year whose confirm dialog is open; null means no dialog.
    var confirmYear by rememberSaveable { mutableStateOf<Int?>(null) }
    // The year whose save button was pressed last.
    var savedThisSession by rememberSaveable { mutableStateOf<Int?>(null) }

    SettingsPageColumn(SettingsPage.Prices.title, "по ним считаются квитанции", dirty, onClose) {
        data.years.forEachIndexed { idx, p ->
            val current = p.schoolYear == data.current
            val draft = drafts[idx]
            // `state.saving` is page-wide, so a save of either year locks the fields and buttons
            // of every year.
            val lockedThisYear = state.saving // one save at a time
            // A section, not a frame: the price caption, then the fields, then the
            // save button last, speaking for its own year.
            SectionKicker("${p.label}${if (current) " — текущий год" else " — следующий год"}")
            Text(
                if (current) {
                    "По этим ценам считаются квитанции. Изменение сразу пересчитает неоплаченные квитанции этого месяца."
                } else {
                    "Начнут действовать с сентября: квитанции за сентябрь выставляются 28 августа уже по ним."
                },
                color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
            // Four cases: saved with a timestamp, with the updater appended when present; saved
            // without one; never saved for the current year; and never set for the next year,
            // which names the first year's label.
            SettingsNote(
                text = if (p.saved && p.updatedAt != null) {
                    "Сохранено ${formatDate(p.updatedAt)}" + (p.updatedBy?.let { " · $it" } ?: "")
                } else if (p.saved) {
                    "Сохранено"
                } else if (current) {
                    "Ещё не сохраняли — в форме цены действующего тарифа."
                } else {
                    "Ещё не заданы — в форме цены ${data.years.firstOrNull()?.label ?: "текущего года"}."
                },
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )

            PoolField(
                value = draft.value.first,
                onValueChange = { draft.value = draft.value.copy(first = it.take(10)) },
                label = "Первый ребёнок, ₽ в месяц",
                keyboardType = KeyboardType.Decimal,
                enabled = !lockedThisYear,
                error = priceError(draft.value.first, false),
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = draft.value.other,
                onValueChange = { draft.value = draft.value.copy(other = it.take(10)) },
                label = "Второй и следующие, ₽ в месяц",
                keyboardType = KeyboardType.Decimal,
                enabled = !lockedThisYear,
                error = priceError(draft.value.other, false),
            )
            Spacer(Modifier.height(12.dp))
            // Informational prices: shown only in the price list, no bill is issued for them.
            PoolField(
                value = draft.value.single,
                onValueChange = { draft.value = draft.value.copy(single = it.take(10)) },
                label = "Разовое посещение, дети, ₽",
                keyboardType = KeyboardType.Decimal,
                enabled = !lockedThisYear,
                hint = "Только в прайсе, на сайте",
                error = priceError(draft.value.single, true),
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = draft.value.singleAdult,
                onValueChange = { draft.value = draft.value.copy(singleAdult = it.take(10)) },
                label = "Разовое посещение, взрослые, ₽",
                keyboardType = KeyboardType.Decimal,
                enabled = !lockedThisYear,
                hint = "Только в прайсе, на сайте",
                error = priceError(draft.value.singleAdult, true),
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = draft.value.personal,
                onValueChange = { draft.value = draft.value.copy(personal = it.take(10)) },
                label = "Персональная тренировка, ₽",
                keyboardType = KeyboardType.Decimal,
                enabled = !lockedThisYear,
                hint = "Только в прайсе",
                error = priceError(draft.value.personal, true),
            )

            // Repeats the five field checks so the save button is enabled only when none of them
            // reports an error.
            val valid = listOf(
                priceError(draft.value.first, false),
                priceError(draft.value.other, false),
                priceError(draft.value.single, true),
                priceError(draft.value.singleAdult, true),
                priceError(draft.value.personal, true),
            ).all { it == null }
            Spacer(Modifier.height(14.dp))
            // The save error belongs to the year that was being saved; while the
            // confirm dialog is open it shows the error itself.
            val failedHere = confirmYear == null && savedThisSession == p.schoolYear
            if (failedHere) SettingsError(state.error)
            // The "saving" label appears only on the button last pressed, while the other year's
            // button is merely disabled.
            val isSavingThis = lockedThisYear && savedThisSession == p.schoolYear
            // Besides validity and no save in progress, the button requires that the draft differs
            // from the server form or that the year was never saved. An unsaved year can therefore
            // be saved unedited, with its prefilled prices.
            PoolButton(
                text = if (isSavingThis) "Сохраняем…" else "Сохранить цены ${p.label}",
                onClick = {
                    vm.clearError() // a stale failure must not linger over an untried save
                    savedThisSession = p.schoolYear
                    // Current-year prices change the open quittances: confirm first.
                    if (current) confirmYear = p.schoolYear
                    else vm.savePrices(p.schoolYear, p.label, draft.value.toRequest()) {}
                    Unit
                },
                enabled = valid && !(draft.value == priceForm(p) && p.saved) && !lockedThisYear,
                fullWidth = true,
            )
        }
        SettingsNote(
            text = "Цены одни для всех групп. Разовое посещение и персональная тренировка только показываются в прайсе — квитанций по ним приложение не выставляет.",
            modifier = Modifier.padding(top = 16.dp),
        )
    }

    // The confirm dialog shows the figures of the year it was opened for.
    val confirmIdx = confirmYear?.let { y -> data.years.indexOfFirst { it.schoolYear == y }.takeIf { it >= 0 } }
    // `confirmIdx` is null when the dialog is closed or when its year is no longer in the loaded
    // list, and in both cases no dialog is shown.
    if (confirmIdx != null) {
        val p = data.years[confirmIdx]
        // The draft is read on each recomposition, so the dialog lists and sends whatever the form
        // holds at that moment.
        val draft = drafts[confirmIdx].value
        PoolDialog(
            title = "Новые цены на ${p.label}?",
            onDismiss = { confirmYear = null },
            actions = {
                PoolButton("Отмена", onClick = { confirmYear = null }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    "Сохранить",
                    onClick = {
                        // The save's callback closes the dialog.
                        vm.savePrices(p.schoolYear, p.label, draft.toRequest()) { confirmYear = null }
                    },
                    enabled = !state.saving,
                )
            },
        ) {
            Text(
                "Изменение сразу пересчитает неоплаченные квитанции этого месяца. Оплаченные не меняются.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
            // Only the changed prices are listed.
            listOfNotNull(
                change("Первый ребёнок", p.firstChild, numIn(draft.first)),
                change("Второй и следующие", p.otherChildren, numIn(draft.other)),
                change("Разовое, дети", p.single, numIn(draft.single)),
                change("Разовое, взрослые", p.singleAdult, numIn(draft.singleAdult)),
                change("Персональная тренировка", p.personal, numIn(draft.personal)),
            ).forEach {
                // One semibold line per changed price, in the same order as the fields.
                Text(it, Modifier.padding(top = 6.dp), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
            }
            // A failed save is shown inside the dialog, so it can be retried or cancelled.
            state.error?.let { SettingsError(it) }
        }
    }
}

/**
 * Required prices that do not parse become 0.0, while unparsable optional ones stay null;
 * `singleAdult` is additionally passed through `priceJson`.
 */
private fun PriceForm.toRequest() = PoolPricesRequest(
    firstChild = numIn(first) ?: 0.0,
    otherChildren = numIn(other) ?: 0.0,
    single = numIn(single),
    singleAdult = priceJson(numIn(singleAdult)),
    personal = numIn(personal),
)

/** "name: was → now", or null when unchanged; missing prices show as "не указано". */
private fun change(name: String, was: Double?, now: Double?): String? {
    // `Double?` equality: null against null counts as unchanged, and 1500.0 against 1500.0 is
    // skipped. Example: 1500.0 against 1800.5 yields the line "name: rub(1500.0) → 1800.5 ₽".
    if (was == now) return null
    return "$name: ${rub(was)} → ${rub(now)}"
}
