/*
 * Renders the documents section for one child: a picker list of children when no form is open,
 * otherwise the form with its fields, save button, printable documents, paper copies, photo
 * consent and sent certificates. It reads everything from the view model's state flow and sends
 * every edit, save, upload and open action back through the view model. The open form is
 * `state.documents`; closing it brings back the picker. The dialogs for the save report, copy
 * upload and file viewing are drawn after the list and sit on top of it. `paperKind` is the only
 * state held on screen, and it decides whether the upload dialog shows.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.data.remote.PapersResponse

/** Графы бланка анкеты. */
internal val ANKETA_FIELDS = listOf(
    AnketaField("child_last_name", "Фамилия ребёнка", "Иванов"),
    AnketaField("child_first_name", "Имя ребёнка", "Иван"),
    AnketaField("child_middle_name", "Отчество ребёнка", "если есть"),
    AnketaField("child_birth_date", "Дата рождения ребёнка", "ДД.ММ.ГГГГ", KeyboardType.Number),
    AnketaField("customer_fio", "ФИО родителя", "Фамилия Имя Отчество"),
    AnketaField("customer_phone", "Телефон родителя", "+7 …", KeyboardType.Phone),
    AnketaField("customer_email", "Почта", "для договора и квитанций", KeyboardType.Email),
    AnketaField("address_actual", "Адрес проживания", "город, улица, дом, квартира"),
)

/** Поля, которые нужны только для договора. */
internal val CONTRACT_FIELDS = listOf(
    AnketaField("passport_series", "Серия паспорта", "4 цифры", KeyboardType.Number),
    AnketaField("passport_number", "Номер паспорта", "6 цифр", KeyboardType.Number),
    AnketaField("passport_issued", "Кем и когда выдан", "как в паспорте"),
    AnketaField("address_registered", "Адрес регистрации", "как в паспорте"),
)

/**
 * «Документы»: анкета ребёнка и данные для договора, копии документов в деле, согласие на
 * съёмку и отправленные справки. Без открытой анкеты — выбор ребёнка.
 */
@Composable
fun ClientDocumentsScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val form = state.documents
    // Из анкеты «назад» ведёт к списку детей (у единственного ребёнка — домой), анкета закрывается.
    val back = { viewModel.closeDocuments(); if (form == null || state.athletes.size < 2) onBack() }
    PoolBackHandler(onBack = back)
    if (form == null) {
        // Один ребёнок — анкета открывается сразу, несколько — выбираем.
        LaunchedEffect(state.athletes) { state.athletes.singleOrNull()?.let { viewModel.openDocuments(it) } }
        LazyColumn(Modifier.fillMaxWidth()) {
            item { Column(Modifier.padding(horizontal = PoolScreenPadding)) { ScreenHeader("Документы", subtitle = "анкета, договор, копии документов", onBack = onBack) } }
            item { ScreenError(state.error) }
            // While loading with no children yet, a loader shows. Once loading ends with an empty
            // list, the explanatory note replaces it.
            if (state.athletes.isEmpty() && state.loading) item { ScreenLoader() }
            if (state.athletes.isEmpty() && !state.loading) item { Note("Документы заводятся на ребёнка. Запишите ребёнка в группу — и анкета появится здесь.") }
            // Each row's key is built from the child id, so ids must be unique: LazyColumn rejects
            // duplicate keys.
            state.athletes.forEach { a ->
                item(key = "doc-${a.id}") {
                    Row(Modifier.fillMaxWidth().poolBlock(onClick = { viewModel.openDocuments(a) })) {
                        Column(Modifier.weight(1f)) {
                            Text(a.fullName, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                            // An empty `documentsMissing` list on an incomplete form falls back to
                            // a generic "form data" phrase, so the line never ends in an empty
                            // list.
                            if (a.documentsOk) NoteText("анкета заполнена", Cyan700)
                            else NoteText("не хватает: " + a.documentsMissing.ifEmpty { listOf("данных анкеты") }.joinToString(", "), Magenta700)
                        }
                    }
                }
            }
        }
        // The rest of the function runs only with an open form, so `form` is non-null below.
        return
    }
    // Null when the form's child is not in the loaded list. In that case the photo consent row is
    // hidden and `infoOf` receives null.
    val athlete = state.athletes.firstOrNull { it.id == form.athleteId }
    val papers = state.papers[form.athleteId]
    // Holds the copy kind being uploaded. Non-null opens `PaperDialog`; it is cleared on close or
    // by the upload's success callback.
    var paperKind by remember { mutableStateOf<String?>(null) }
    val list = rememberLazyListState()
    // Из ошибки заявки открываем анкету сразу на графах бланка.
    LaunchedEffect(form.jumpToAnketa, form.loading) { if (form.jumpToAnketa && !form.loading) list.scrollToItem(2) }
    // Guarded forms and forms still loading are read-only: this flag disables every field input.
    val editable = !form.guarded && !form.loading

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxWidth(), state = list) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Документы", subtitle = form.athleteName, onBack = back)
                }
            }
            item(content = ComposableSingletonsClientDocumentsScreenKt.formIsContractNote)
            item { ScreenError(state.error) }
            if (form.loading) item { ScreenLoader() }
            // The failure note shows only while the form is still in its loading state, so it
            // disappears once a reload succeeds.
            if (state.documentsFailed && form.loading) item { Note("Анкета не загрузилась. Закройте и откройте её снова.") }
            if (form.guarded) item { Note("Анкету и договор ведёт основной родитель — вам они только видны.") }
            if (form.fromSibling) item { Note("Данные родителя подставлены из анкеты брата или сестры — проверьте их и сохраните.") }
            if (!form.loading) {
                item(content = ComposableSingletonsClientDocumentsScreenKt.formFieldsHeader)
                // Items from both field lists share the "f-" key prefix, so a field key must not
                // appear in both lists.
                ANKETA_FIELDS.forEach { f -> item(key = "f-${f.key}") { AnketaInput(f, form, editable, viewModel) } }
                item(content = ComposableSingletonsClientDocumentsScreenKt.spacerBeforeContractFields)
                item(content = ComposableSingletonsClientDocumentsScreenKt.contractFieldsHeader)
                CONTRACT_FIELDS.forEach { f -> item(key = "f-${f.key}") { AnketaInput(f, form, editable, viewModel) } }
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp)) {
                        // Enabled only when editable, not saving, and with either unsaved edits or
                        // no save yet. For a saved form without edits the button is disabled and
                        // reads "Saved" while `savedNow` holds. A new edit sets `dirty`, which
                        // switches it back to "Save form".
                        PoolButton(
                            when {
                                form.saving -> "Сохраняю…"
                                form.savedNow && !form.dirty -> "Сохранено"
                                else -> "Сохранить анкету"
                            },
                            viewModel::saveDocuments,
                            enabled = editable && !form.saving && (form.dirty || !form.saved),
                            fullWidth = true,
                        )
                        form.updatedAt?.let { NoteText("Изменена ${savedWhen(it)}") }
                    }
                }
            }
            // Печатные документы по анкете: договор, согласия.
            if (form.kinds.isNotEmpty() && form.saved) {
                // The printable documents appear only once the form has been saved and the server
                // has offered at least one kind. Each row opens that kind by its key.
                item { Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker("Договор и согласия") } }
                form.kinds.forEach { k ->
                    item(key = "kind-${k.key}") {
                        Row(Modifier.fillMaxWidth().poolBlock(onClick = { viewModel.openDocument(form.athleteId, k.key, k.title) })) {
                            Text(k.title, color = Ink, fontSize = 15.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
                            Text("открыть", color = Cyan700, fontSize = 14.sp, lineHeight = 19.sp)
                        }
                    }
                }
            }
            // Nothing about copies shows until the copies for this child are in the state map.
            if (papers != null) {
                item(content = ComposableSingletonsClientDocumentsScreenKt.spacerBeforePapers)
                // Only a non-guarded parent may upload. `onUpload` stores the chosen kind, which
                // opens the upload dialog.
                item(key = "papers") { PapersBlock(papers, !form.guarded, onUpload = { paperKind = it }) }
            }
            // The consent callback drops a null choice and forwards only a concrete value to
            // `setPhotoConsent`.
            athlete?.takeIf { !it.guarded }?.let { a ->
                item(key = "photo-consent") { PhotoConsentRow(a, state.photoConsentBusy) { c -> c?.let { viewModel.setPhotoConsent(a, it) } } }
            }
            val certificates = state.infoOf(athlete).certificates
            if (certificates.isNotEmpty()) {
                item(content = ComposableSingletonsClientDocumentsScreenKt.sentCertificatesHeader)
                certificates.forEach { c -> item(key = "cert-${c.id}") { CertificateRow(c) } }
            }
            item(content = ComposableSingletonsClientDocumentsScreenKt.bottomSpacerItem)
        }
    }

    form.savedReport?.let { report ->
        PoolDialog(
            title = "Анкета сохранена",
            onDismiss = viewModel::dismissSavedReport,
            actions = { PoolButton("Понятно", viewModel::dismissSavedReport) },
        ) {
            report.lines.forEach { DialogText(it) }
            if (report.warnings.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                report.warnings.forEach { DialogText(it, Magenta700) }
            }
        }
    }
    // Copied into a local so the delegated `var` can be smart-cast to non-null for the dialog.
    val kind = paperKind
    // Both are needed: the dialog shows the current copies and uploads the chosen kind. The upload
    // callback clears `paperKind` on success.
    if (kind != null && papers != null) {
        PaperDialog(
            paper = papers,
            kind = kind,
            athleteName = form.athleteName,
            busy = state.paperSending == kind,
            onSend = { k, file -> viewModel.uploadPaper(form.athleteId, k, file) { paperKind = null } },
            onClose = { paperKind = null },
        )
    }
    // Drawn after the list, so an opened document or copy covers the form.
    state.viewing?.let { FileViewer(it, viewModel::closeFile) }
    SecondParentAskHost(viewModel, state)
}

@Composable
private fun AnketaInput(field: AnketaField, form: DocumentsForm, editable: Boolean, viewModel: ClientViewModel) {
    // A missing value shows as an empty field. Each change goes to the view model under the
    // field's key, which drives `dirty`.
    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 5.dp)) {
        PoolField(
            value = form.values[field.key].orEmpty(),
            onValueChange = { viewModel.editDocument(field.key, it) },
            label = field.label,
            placeholder = field.placeholder,
            keyboardType = field.keyboard,
            enabled = editable,
        )
    }
}

/** Копии документов в деле: требуемая к договору и уже загруженные. */
@Composable
private fun PapersBlock(papers: PapersResponse, canUpload: Boolean, onUpload: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Text("Копии документов", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        // `hasRequired` decides between the green "on file" line and the magenta request line that
        // names the missing copy.
        if (papers.hasRequired) {
            NoteText("${papers.requiredTitle} — в деле.", Cyan700)
        } else {
            // The title's first letter is lowercased so it reads naturally inside the sentence.
            NoteText("К договору нужна копия: ${papers.requiredTitle.replaceFirstChar { it.lowercase() }}.", Magenta700)
        }
        // Only entries with an attachment are listed. A blank title falls back to `titleOf(kind)`,
        // and a known upload date is appended after a dot.
        papers.items.filter { it.attachmentId != null }.forEach { p ->
            NoteText(p.title.ifBlank { papers.titleOf(p.kind) } + (p.createdAt?.let { " · ${formatDate(it)}" } ?: ""))
        }
        if (canUpload) {
            Spacer(Modifier.height(8.dp))
            Row {
                // The label depends on whether a copy of the required kind already exists; either
                // way the button uploads the required kind.
                PoolButton(
                    if (papers.copyOf(papers.required) != null) "Заменить копию" else "Загрузить копию",
                    { onUpload(papers.required) },
                    PoolButtonVariant.Secondary,
                    compact = true,
                )
                Spacer(Modifier.width(8.dp))
                // When the passport is the required copy, a second button also allows uploading
                // the birth certificate.
                if (papers.required == "passport") {
                    PoolButton("Свидетельство о рождении", { onUpload("birth_certificate") }, PoolButtonVariant.Ghost, compact = true)
                }
            }
        }
    }
}
