package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding

private fun LazyListScope.childFields(form: FixForm, viewModel: ClientViewModel) {
    item { Spacer(Modifier.height(7.dp)) }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            // These lambdas read current state through editFix rather than capturing form, so they
            // stay current while being rebuilt only when viewModel changes.
            PoolField(
                form.lastName,
                remember(viewModel) { { v: String -> viewModel.editFix { it.copy(lastName = v) } } },
                "Фамилия ребёнка",
            )
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            PoolField(
                form.firstName,
                remember(viewModel) { { v: String -> viewModel.editFix { it.copy(firstName = v) } } },
                "Имя",
            )
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            PoolField(
                form.middleName,
                remember(viewModel) { { v: String -> viewModel.editFix { it.copy(middleName = v) } } },
                "Отчество",
                supporting = "Если есть",
            )
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            // An enrolled child's year is locked and gets this hint instead of an error.
            val hint = if (form.enrolled) "Год рождения записанного ребёнка меняет администратор" else null
            // Non-digits are dropped and the input is cut to four characters, so pasting "2015-03"
            // stores "2015". The range error shows only once four digits are in and the field is
            // editable, so a partly typed year is not flagged.
            PoolField(
                form.year,
                remember(viewModel) {
                    { v: String ->
                        val digits = v.filter { it.isDigit() }.take(4)
                        // Keep the full birth date only while it still starts with the entered year.
                        viewModel.editFix {
                            // For example, with birthDate "2015-03-08", changing the year to
                            // "2016" or "201" clears the date, while "2015" keeps it.
                            it.copy(
                                year = digits,
                                birthDate = it.birthDate.takeIf { date -> date.take(4) == digits } ?: "",
                            )
                        }
                    }
                },
                "Год рождения",
                keyboardType = KeyboardType.Number,
                enabled = !form.enrolled,
                supporting = hint,
                error = if (!form.enrolled && form.year.length == 4 && !form.yearValid) "От 1920 до ${form.thisYear}" else null,
            )
        }
    }
    if (form.askDate) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
                // Picking a date also sets year to its first four characters, so the two fields
                // stay in agreement.
                DateField(
                    form.birthDate,
                    remember(viewModel) {
                        { iso: String -> viewModel.editFix { it.copy(year = iso.take(4), birthDate = iso) } }
                    },
                    "Дата рождения",
                    !form.enrolled,
                    "Как в свидетельстве о рождении",
                )
            }
        }
    }
}
