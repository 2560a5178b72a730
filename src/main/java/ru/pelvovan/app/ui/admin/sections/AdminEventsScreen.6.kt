package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.EventForm
import ru.pelvovan.app.data.remote.StaffEvent

@Composable
private fun EventDialog(
    event: StaffEvent?,
    cover: EventCover?,
    onPickCover: () -> Unit,
    onDropCover: () -> Unit,
    onSave: (EventForm) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no keys, so these fields are set once and do not reset if event changes.
    var title by remember { mutableStateOf(event?.title ?: "") }
    var startsOn by remember { mutableStateOf(event?.startsOn ?: today()) }
    var endsOn by remember { mutableStateOf(event?.endsOn ?: "") }
    // Keeps only the whole part of the stored price: "1500.00" becomes "1500". A missing or
    // unparsable price starts as "0".
    var price by remember { mutableStateOf(event?.price?.toDoubleOrNull()?.toInt()?.toString() ?: "0") }
    var details by remember { mutableStateOf(event?.details ?: "") }
    var onSite by remember { mutableStateOf(event?.onSite ?: false) }
    var payModes by remember { mutableStateOf(event?.payModes?.toSet() ?: emptySet<String>()) }
    var payPhone by remember { mutableStateOf(event?.payPhone?.let { formatPhone(it) } ?: "") }
    var payBank by remember { mutableStateOf(event?.payBank ?: "") }
    val payPhoneDigits = payPhone.filter { it.isDigit() }
    // 11 цифр с 7 или 8 в начале либо 10 цифр без кода страны
    val payPhoneValid = (payPhoneDigits.length == 11 && (payPhoneDigits[0] == '7' || payPhoneDigits[0] == '8')) ||
        payPhoneDigits.length == 10
    val payModeValid = "phone" !in payModes || (payPhoneValid && payBank.isNotBlank())
    // Dates are compared as strings, so this check holds only while text order matches date order.
    // A blank end date is always accepted.
    val datesValid = startsOn.isNotBlank() && (endsOn.isBlank() || endsOn >= startsOn)
    val coverBusy = cover?.uploading == true
    // A nonzero price needs at least one payment mode. An unparsable price counts as zero.
    val priceValid = payModes.isNotEmpty() || (price.toIntOrNull() ?: 0) == 0
    val valid = title.trim().length > 1 && datesValid && !coverBusy && priceValid && payModeValid
    // With no cover, an existing event sends an empty cover id and a new one sends null. Pay modes
    // go in a fixed order, and an empty set becomes null.
    PoolDialog(
        title = if (event == null) "Новое мероприятие" else "Мероприятие",
        onDismiss = onClose,
        footer = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (event == null) "Создать" else "Сохранить",
                onClick = { onSave(EventForm(title.trim(), startsOn, endsOn.ifBlank { null }, price.toIntOrNull() ?: 0, details.trim().ifBlank { null }, coverId = cover?.id ?: if (event != null) "" else null, onSite = onSite, payModes = listOf("online", "cash", "coach", "phone").filter { it in payModes }.ifEmpty { null }, payPhone = if ("phone" in payModes) payPhone.trim() else null, payBank = if ("phone" in payModes) payBank.trim() else null)) },
                enabled = valid,
            )
        },
        body = {
            eventDialogBody(datesValid, payModeValid, priceValid, cover, event, title, startsOn, endsOn, price, payModes, payPhone, payBank, details, coverBusy, onPickCover, onDropCover, onSite, this)
        },
    )
}
