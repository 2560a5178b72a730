package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * «Анкета» — если у заявки есть анкета, и «Вернуть на исправление» — только для отклонённой
 * заявки, которую можно вернуть.
 */
@Composable
internal fun ArchiveDocumentsContent(
    documents: String?,
    request: PoolRequest,
    documentsFor: MutableState<String?>,
    returning: MutableState<PoolRequest?>,
) {
    // A null documents string hides the questionnaire button. The click only stores the string in
    // documentsFor and opens nothing here.
    if (documents != null) {
        PoolButton("Анкета", { documentsFor.value = documents }, variant = PoolButtonVariant.Secondary, compact = true)
    }
    // Both conditions must hold, so a returnable request in any other status gets no return
    // button.
    if (request.returnable && request.status == "rejected") {
        PoolButton(
            "Вернуть на исправление",
            { returning.value = request },
            variant = PoolButtonVariant.Secondary,
            compact = true,
        )
    }
}
