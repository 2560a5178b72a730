/*
 * Shared Compose pieces for the admin screens: labelled card rows, form labels, a sum field,
 * sick-leave texts, archive and group-member cards, a message dialog and a list search field.
 * MessageDialog keeps its own draft text. Every other piece takes its data through parameters and
 * hands user actions back through callbacks, MutableState holders or the AdminViewModel passed in.
 * Cards use the shared poolBlock modifier and the design colours. Action rows are FlowRows with 8
 * dp gaps both ways, so buttons wrap onto new lines when the width runs out.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.StaffCertificate

/** Строка «подпись — значение» карточки; [hint] мелко под значением. */
@Composable
fun LabeledRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    value2: String? = null,
    hint: String? = null,
    valueColor: Color = Ink,
    padded: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // The row gets click handling only when onClick is non-null, so rows without an action are not
    // clickable at all. The padded flag raises the vertical padding from 6 dp to 10 dp.
    Row(
        modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = PoolScreenPadding, vertical = if (padded) 10.dp else 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label sits in a fixed 110 dp column so labels line up from row to row. The value
        // column takes all the remaining width through weight(1f).
        Text(label, Modifier.width(110.dp), color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        // The column holds up to three lines. value2 and hint each add a line only when non-null.
        Column(Modifier.weight(1f)) {
            Text(value, color = valueColor, fontSize = 14.5.sp, lineHeight = 19.sp)
            // value2 is always drawn in Ink, so only the first value follows valueColor.
            value2?.let { Text(it, color = Ink, fontSize = 14.sp, lineHeight = 19.sp) }
            hint?.let { Text(it, color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp) }
        }
    }
}

/** Подпись над полем или переключателем формы. */
@Composable
fun FieldLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = Neutral700,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 17.sp,
    )
}

/** Поле суммы в рублях. */
@Composable
fun SumField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    readOnly: Boolean,
    isError: Boolean,
    modifier: Modifier,
    keyboardType: KeyboardType,
) {
    // Only the error flag is forwarded. true passes an empty error string and false passes null,
    // so no message text comes from this wrapper.
    PoolField(
        value,
        onValueChange,
        placeholder = placeholder,
        modifier = modifier,
        keyboardType = keyboardType,
        enabled = enabled,
        readOnly = readOnly,
        error = if (isError) "" else null,
    )
}

/** Строка-заголовок больничного в диалогах. */
@Composable
fun SickNote(text: String) {
    Text(text, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
}

/** Плашка-пояснение в диалогах больничного. */
@Composable
fun SickPlate(text: String) {
    // Clipping comes before background, so the grey fill gets the 8 dp rounded corners. The
    // padding after it sits inside the fill.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Neutral100)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
}

/** Строка архива входящих: кто, что, итог; [onChange] — поменять решение. */
@Composable
fun ArchiveRow(
    title: String,
    subtitle: String,
    status: String,
    ok: Boolean,
    note: String?,
    onChange: (() -> Unit)?,
    content: (@Composable () -> Unit)?,
) {
    // Layout is the title and optional subtitle on the left, the status on the right, then the
    // quoted note, then the action row.
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                // A blank subtitle is skipped entirely rather than leaving an empty line.
                if (subtitle.isNotBlank()) Text(subtitle, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.width(8.dp))
            // The ok flag only picks the colour: Ink for a positive outcome, Magenta700 otherwise.
            Text(status, color = if (ok) Ink else Magenta700, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp)
        }
        // A null or blank note draws nothing. Otherwise it is wrapped in «» quotes.
        note?.takeIf { it.isNotBlank() }?.let {
            Text("«$it»", Modifier.padding(top = 4.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // The action row and its 8 dp top padding appear only when there is a change callback or
        // extra content, so plain archive rows stay compact.
        if (onChange != null || content != null) {
            FlowRow(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The change button comes first, then any extra content, all in the same wrapping
                // row.
                onChange?.let { PoolButton("Изменить решение", it, PoolButtonVariant.Secondary, compact = true) }
                content?.invoke()
            }
        }
    }
}

/** Действия под справкой в архиве. */
@Composable
internal fun ArchiveCertificateContent(
    cert: StaffCertificate,
    viewModel: AdminViewModel,
    fileHint: MutableState<String?>,
    dropping: MutableState<StaffCertificate?>,
) {
    // Passes its arguments straight to CertificateActions in the same order. The MutableState
    // holders are how the actions report a file hint or a certificate to drop back to the caller.
    CertificateActions(cert, viewModel, fileHint, dropping)
}

/** Сообщение родителю: текст и «Отправить»; [onSend] получает обрезанный текст. */
@Composable
fun MessageDialog(title: String, hint: String, onSend: (String) -> Unit, onClose: () -> Unit) {
    // The draft lives in remember, so it survives recomposition but is lost when the dialog leaves
    // the composition.
    var text by remember { mutableStateOf("") }
    // Send passes the trimmed text and then clears the draft. The button is disabled while the
    // text is blank, so onSend never receives a blank string.
    PoolDialog(
        title,
        onClose,
        actions = {
            PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary)
            PoolButton("Отправить", { onSend(text.trim()); text = "" }, enabled = text.isNotBlank())
        },
    ) {
        Text(hint, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(10.dp))
        // Input is cut to 2000 characters on every change, so longer pasted text is truncated
        // rather than rejected.
        PoolField(text, { text = it.take(2000) }, placeholder = "Текст сообщения", singleLine = false, minLines = 3)
    }
}

/** Кнопки «Дорожек» и «Наполняемость» группы: открывают свои диалоги. */
@Composable
fun GroupSeats(group: Group, lanesFor: MutableState<Group?>, capacityFor: MutableState<Group?>) {
    // The click actions are remembered per group value, so the same action objects are reused
    // until the group changes. Each button shows the current lane or capacity number in its label.
    PoolButton("Дорожек: ${group.lanes}", remember(group) { SelectLanesAction(group, lanesFor) }, PoolButtonVariant.Secondary)
    PoolButton("Наполняемость: ${group.capacity}", remember(group) { SelectCapacityAction(group, capacityFor) }, PoolButtonVariant.Secondary)
}

/** Ребёнок в составе группы: контакт, абонемент и справка; оплата, написать, отчислить. */
@Composable
fun MemberRow(member: GroupMember, onPay: () -> Unit, onWrite: () -> Unit, onExpel: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        KidNameText(member.name, null, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, color = Ink)
        // Missing parts are dropped before joining. Example: birthYear 2015, a blank contactName
        // and a phone present give "2015 г. р. · " followed by the formatted phone.
        Text(
            listOfNotNull(
                member.birthYear?.let { "$it г. р." },
                member.contactName?.takeIf { it.isNotBlank() },
                member.contactPhone?.let(::formatPhone),
            ).joinToString(" · "),
            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
        )
        // The subscription part is never empty: with no subValidTo it reads "без абонемента".
        // Lessons left and certificate date are added only when present.
        Text(
            listOfNotNull(
                member.subValidTo?.let { "абонемент до $it" } ?: "без абонемента",
                member.lessonsLeft?.let { "осталось $it" },
                member.certValidTo?.let { "справка до $it" },
            ).joinToString(" · "),
            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
        )
        FlowRow(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PoolButton("Оплата", onPay, PoolButtonVariant.Secondary, compact = true)
            PoolButton("Написать", onWrite, PoolButtonVariant.Secondary, compact = true)
            // Expel uses the ghost, destructive style to set it apart from the two secondary
            // actions.
            PoolButton("Отчислить", onExpel, PoolButtonVariant.Ghost, destructive = true, compact = true)
        }
    }
}

/** Поле поиска по списку в диалогах. */
@Composable
fun PoolSearch(query: String, onQuery: (String) -> Unit, placeholder: String) {
    // The field always stretches to full width with 6 dp of vertical padding. Any filtering is up
    // to the caller's onQuery.
    PoolField(query, onQuery, placeholder = placeholder, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
}
