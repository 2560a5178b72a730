package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import androidx.compose.ui.text.input.KeyboardType

// Одна строка анкеты
private data class DocField(
    val key: String,
    val label: String,
    val placeholder: String = "",
    val options: List<String>? = null,
    val keyboard: KeyboardType = KeyboardType.Text,
    val phone: Boolean = false,
    val date: Boolean = false,
    val showIf: ((Map<String, String>) -> Boolean)? = null,
    val fixedNote: String? = null,
)

/** Поля анкеты, которые администратор правит руками. */
private val DOC_FIELDS = listOf(
    DocField("child_fio", "ФИО ребёнка", "Петров Артём Иванович"),
    DocField("child_birth_date", "Дата рождения ребёнка", "ДД.ММ.ГГГГ", date = true),
    DocField("customer_fio", "ФИО заказчика (родителя)", "Петрова Анна Сергеевна"),
    DocField("passport_series", "Серия паспорта", keyboard = KeyboardType.Number),
    DocField("passport_number", "Номер паспорта", keyboard = KeyboardType.Number),
    DocField("passport_issued", "Кем и когда выдан"),
    DocField("address_registered", "Адрес регистрации"),
    DocField("address_actual", "Адрес проживания"),
    DocField("customer_phone", "Телефон", phone = true, keyboard = KeyboardType.Phone),
    DocField("customer_email", "Почта", keyboard = KeyboardType.Email),
)

/** Ключи ручных реквизитов анкеты: только они уходят на сервер при сохранении. */
internal val DOC_KEYS: Set<String> = DOC_FIELDS.map { it.key }.toSet()

/** Лист «Документы пловца»: анкета для договора и файлы документов. */
@Composable
fun AthleteDocumentsScreen(athleteId: String, onClose: () -> Unit) {
    val pool = LocalPool.current
    val vm: DocumentsViewModel = viewModel(factory = viewModelFactory { initializer { DocumentsViewModel(pool.api) } })
    val state by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(athleteId) { vm.open(athleteId) }
    val close = { vm.close(); onClose() }
    PoolBackHandler(onBack = close)
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(title = "Анкета", subtitle = state.doc?.athlete?.name, onBack = close)
            }
        }
        when {
            state.loading && state.doc == null -> item { Loading() }
            state.doc == null -> item { ErrorState("Анкета не загрузилась", state.error, vm::refresh) }
            else -> {
                items(DOC_FIELDS.filter { f -> f.showIf?.invoke(state.values) != false }, key = { it.key }) { f ->
                    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                        PoolField(
                            state.values[f.key].orEmpty(),
                            { vm.edit(f.key, it) },
                            label = f.label,
                            placeholder = f.placeholder.ifBlank { null },
                            keyboardType = f.keyboard,
                            enabled = !state.saving,
                            hint = f.fixedNote,
                        )
                    }
                }
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp)) {
                        PoolButton(if (state.saving) "Сохраняем…" else "Сохранить", vm::save, enabled = !state.saving, fullWidth = true)
                        state.doc?.kinds.orEmpty().forEach { kind ->
                            PoolButton(kind.title, { vm.openDocument(kind) }, PoolButtonVariant.Secondary, fullWidth = true, modifier = Modifier.padding(top = 8.dp))
                        }
                    }
                }
            }
        }
    }
    state.viewing?.let { FileViewer(it, vm::closeFile) }
    PoolToastHost(state.error ?: state.message, vm::clearMessage)
}
