package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.StaffCertificate

/**
 * Кнопки под справкой: «Открыть файл» — если есть вложение, «Пересчитать» — для одобренной
 * больничной, «Вернуть на проверку» — если справку можно вернуть, и «Удалить» — всегда.
 */
@Composable
internal fun CertificateActions(
    cert: StaffCertificate,
    vm: AdminViewModel,
    fileHint: MutableState<String?>,
    dropping: MutableState<StaffCertificate?>,
) {
    // Кнопка появляется лишь у справки с вложением.
    cert.attachmentId?.let { id ->
        PoolButton(
            "Открыть файл",
            remember(vm, id, cert) { OpenCertificateFileAction(vm, id, cert, fileHint) },
            variant = PoolButtonVariant.Secondary,
            compact = true,
        )
    }
    // Пересчитать — только для одобренной больничной.
    if (cert.kind == "sick_leave" && cert.status == "approved") {
        PoolButton(
            "Пересчитать",
            remember(vm, cert) { RecountCertificateAction(vm, cert) },
            variant = PoolButtonVariant.Secondary,
            compact = true,
        )
    }
    // The remember keys include cert, so a new certificate instance rebuilds the action instead of
    // keeping one bound to the old value.
    if (reopenable(cert)) {
        PoolButton(
            "Вернуть на проверку", remember(vm, cert) { ReopenCertificateAction(vm, cert) },
            variant = PoolButtonVariant.Secondary,
            compact = true,
        )
    }
    // Delete is offered for every certificate. The click only puts it into dropping, and nothing
    // is removed here.
    PoolButton(
        "Удалить",
        remember(cert) { DropCertificateAction(cert, dropping) },
        variant = PoolButtonVariant.Ghost,
        destructive = true,
        compact = true,
    )
}
