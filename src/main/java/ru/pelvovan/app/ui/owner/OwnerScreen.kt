package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.CoachLoad
import ru.pelvovan.app.data.remote.OwnerSummary
import ru.pelvovan.app.data.remote.StaffMember

import kotlin.math.roundToInt

// Extra roles an owner may grant by hand on the staff card; `rent` is not offered here.
private val GRANTABLE_EXTRA_ROLES = listOf("support", "accountant", "editor", "sauna")

/**
 * Roles an owner may take away again on the staff card; the owner role is
 * not among them.
 */
private val REVOCABLE_ROLES =
    setOf("admin", "accountant", "coach", "support", "editor", "sauna")

@Composable
fun OwnerStaffCardScreen(
    viewModel: OwnerViewModel,
    opened: StaffMember,
    onBack: () -> Unit,
) {
    val s by viewModel.state.collectAsStateWithLifecycle()
    // Read the live copy (a rename is reflected right away); use ours if it has just gone.
    val live = s.staff.find { it.id == opened.id } ?: opened
    // The full name is split by words into surname, name and patronymic;
    // any words after the second go to the patronymic.
    val parts = live.name.trim().split(" ").filter { it.isNotBlank() }
    // The edit fields are keyed only on the id. A rename arriving in `live` does not overwrite
    // what is being typed. For example, "Иванов Иван Петрович Оглы" gives last "Иванов", first
    // "Иван" and mid "Петрович Оглы".
    var last by remember(live.id) { mutableStateOf(parts.getOrElse(0) { "" }) }
    var first by remember(live.id) { mutableStateOf(parts.getOrElse(1) { "" }) }
    var mid by remember(live.id) { mutableStateOf(parts.drop(2).joinToString(" ")) }
    // The phone is edited as bare digits.
    var phone by remember(live.id) { mutableStateOf(phoneDigits(live.phone)) }
    // Removing from staff asks for confirmation first.
    var confirmRemove by remember(live.id) { mutableStateOf(false) }

    // Coach record of this member, if any: holds the mark shown in the schedule.
    val coach = s.coaches.find { it.id == live.id }
    // Keyed on the stored mark as well, so the field reloads when the server value changes (after
    // saving, for example). Keying on id alone would keep showing the old text.
    var shift by remember(live.id, coach?.scheduleMark) {
        // Explicit schedule mark; empty means the mark is derived from surname and name.
        mutableStateOf(coach?.scheduleMark ?: "")
    }
    // Role awaiting revoke confirmation; null when no dialog is shown.
    var revokeRole by remember(live.id) { mutableStateOf<String?>(null) }

    // An empty role list falls back to the single current role, so the title, dialogs and buttons
    // always have at least one entry.
    val roles = live.roles.ifEmpty { listOf(live.currentRole) }
    // Role buttons stay disabled while either a general load or a role change is running, so
    // grants and revokes can't overlap.
    val working = s.loading || s.roleBusy
    // Saving needs surname, name and a complete phone number.
    val formValid =
        last.isNotBlank() && first.isNotBlank() &&
            phoneComplete(phone)

    if (confirmRemove) {
        PoolDialog(
            title = "Убрать из персонала?",
            onDismiss = { confirmRemove = false },
            actions = {
                PoolButton("Отмена", { confirmRemove = false }, PoolButtonVariant.Secondary)
                PoolButton("Убрать", {
                    // Close the dialog before starting the removal and leaving the card. The
                    // removal is not awaited; `live` falls back to `opened` if the member vanishes
                    // from the list first.
                    confirmRemove = false
                    viewModel.removeStaff(live)
                    onBack()
                }, destructive = true)
            },
        ) {
            val who = live.name.ifBlank { formatPhone(live.phone) }
            // `distinct` is needed because different roles can map to the same title; every
            // unknown role becomes "Клиент". The title is lowercased to sit inside the sentence.
            val titles = roles.map { ownerRoleTitle(it) }.distinct()
                .joinToString(", ").lowercase()
            Text(
                "$who ($titles): войти он больше не сможет. Отметки посещаемости, " +
                    "платежи и след в журнале останутся — история бассейна не " +
                    "переписывается. Завести его снова можно через «+ Тренер» или " +
                    "«+ Администратор».",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }

    revokeRole?.let { role ->
        val stays = roles.filter { it != role }
        val stayText = stays.map { ownerRoleTitle(it) }.distinct()
            .joinToString(", ").lowercase()
        PoolDialog(
            title = "Убрать роль ${roleGenitive(role)}?",
            onDismiss = { revokeRole = null },
            actions = {
                PoolButton("Отмена", { revokeRole = null }, PoolButtonVariant.Secondary)
                PoolButton("Убрать", {
                    // Only the confirm button calls the view model; the revoke buttons below
                    // merely open this dialog.
                    viewModel.revokeRole(live, role)
                    revokeRole = null
                }, destructive = true)
            },
        ) {
            val who = live.name.ifBlank { formatPhone(live.phone) }
            Text(
                "$who: роль «${ownerRoleTitle(role).lowercase()}» снимется, " +
                    "останется $stayText. Выдать роль снова можно здесь же.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }

    // The outer column scrolls and the inner one adds side padding. The bottom spacer sits outside
    // the padding.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // Back, title (name or phone) and the role list as subtitle.
        val cardTitle = live.name.ifBlank { formatPhone(live.phone) }
        val cardSub = roles.map { ownerRoleTitle(it) }.distinct()
            .joinToString(", ")
        ScreenHeader(cardTitle, cardSub, onBack)
        Spacer(Modifier.height(4.dp))

        PoolField(last, { last = it }, "Фамилия", modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(14.dp))
        PoolField(first, { first = it }, "Имя", modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(14.dp))
        PoolField(mid, { mid = it }, "Отчество", modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(14.dp))
        PhoneField(
            value = phone,
            onValueChange = { phone = it },
            modifier = Modifier.fillMaxWidth(),
            supportingText = "Смена номера — смена логина: войти придётся заново",
        )
        Spacer(Modifier.height(18.dp))
        // Leaves at once without waiting for the save. Blank surname, name or an incomplete phone
        // keeps the button disabled.
        PoolButton(
            "Сохранить",
            onClick = {
                viewModel.editStaff(live.id, last, first, mid, phone)
                onBack()
            },
            enabled = formValid && !s.loading,
            fullWidth = true,
        )

        // Schedule mark — only for members who have a coach record.
        if (coach != null) {
            SectionKicker("Шифр в расписании")
            // Input is capped at 6 characters. The placeholder shows the derived mark, which
            // applies while the field is empty.
            PoolField(
                shift,
                { shift = it.take(6) },
                "Шифр, например «КТ» или «Ваул»",
                placeholder = coach.mark,
                modifier = Modifier.fillMaxWidth(),
            )
            // The hint differs depending on whether an explicit mark is stored (`scheduleMark`
            // non-null) or the mark is derived.
            Text(
                if (coach.scheduleMark == null)
                    "Сейчас «${coach.mark ?: "—"}» — считается сам по фамилии и имени. " +
                        "Оставьте пустым, чтобы так и было."
                else "Оставьте пустым — шифр посчитается сам по фамилии и имени.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )
            // Enabled only when the trimmed input differs from the stored explicit mark. With "КТ"
            // stored, typing " КТ " keeps it disabled. Clearing the field sends an empty value,
            // which switches back to the derived mark.
            PoolButton(
                "Сохранить шифр",
                onClick = { viewModel.setCoachMark(live, shift) },
                variant = PoolButtonVariant.Secondary,
                enabled = shift.trim() != (coach.scheduleMark ?: "") && !s.loading,
            )
        }

        // ── Roles ──
        SectionKicker("Роли")
        Text(roles.map { ownerRoleTitle(it) }.distinct().joinToString(", "), color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        Text(
            "Роли выдаёт и забирает владелец. Последнюю роль снять нельзя: без неё " +
                "человек не сможет войти — для этого его убирают из персонала.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
        )
        // Role grant and revoke buttons wrap onto as many lines as needed.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if ("coach" !in roles) PoolButton("Дать роль тренера", { viewModel.grantRole(live, "coach") }, variant = PoolButtonVariant.Secondary, enabled = !working, compact = true)
            // Owners get no "admin" grant button, even without the admin role.
            if ("admin" !in roles && "owner" !in roles) PoolButton("Дать роль администратора", { viewModel.grantRole(live, "admin") }, variant = PoolButtonVariant.Secondary, enabled = !working, compact = true)
            // Extra roles from GRANTABLE_EXTRA_ROLES that are not granted yet.
            GRANTABLE_EXTRA_ROLES.filter { it !in roles }.forEach { extra ->
                PoolButton(
                    "Дать роль ${roleGenitive(extra)}",
                    { viewModel.grantRole(live, extra) },
                    variant = PoolButtonVariant.Secondary, enabled = !working, compact = true,
                )
            }
            // Revoking is offered only while more than one role is left, and only
            // for REVOCABLE_ROLES.
            if (roles.size > 1) {
                // Only REVOCABLE_ROLES get a button, so "owner", "rent" or unknown roles can't be
                // revoked from here.
                roles.filter { it in REVOCABLE_ROLES }.forEach { role ->
                    PoolButton(
                        "Убрать роль ${roleGenitive(role)}",
                        { revokeRole = role },
                        variant = PoolButtonVariant.Ghost, destructive = true, enabled = !working, compact = true,
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // Removing from staff, confirmed by a dialog.
        PoolButton(
            "Убрать из персонала",
            { confirmRemove = true },
            variant = PoolButtonVariant.Ghost,
            destructive = true,
        )
    }
        Spacer(Modifier.height(28.dp))
    }
}

/** A staff row; the whole block is clickable. */
@Composable
fun OwnerStaffRow(member: StaffMember, load: CoachLoad?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().poolBlock(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a blank name the avatar gets "?" instead of a letter from the phone.
        AvatarInitial(member.name.ifBlank { "?" })
        Spacer(Modifier.width(14.dp))
        // weight(1f) — the text column takes the rest of the row.
        Column(Modifier.weight(1f)) {
            Text(member.name.ifBlank { formatPhone(member.phone) }, style = MaterialTheme.typography.titleSmall)
            Text(staffMeta(member, load), color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/** Role title for the staff card. */
fun ownerRoleTitle(role: String): String = when (role) {
    "owner" -> "Владелец"
    "admin" -> "Администратор"
    "coach" -> "Тренер"
    "accountant" -> "Бухгалтерия"
    "support" -> "Техподдержка"
    "editor" -> "Редактор блога"
    "rent" -> "Аренда"
    "sauna" -> "Сауна"
    else -> "Клиент"
}

/**
 * Genitive role name for the "Дать роль …" / "Убрать роль …" labels
 * ("Дать роль Тренер" — wrong; "Дать роль тренера" — right).
 */
private fun roleGenitive(role: String): String = when (role) {
    "owner" -> "владельца"
    "admin" -> "администратора"
    "coach" -> "тренера"
    "accountant" -> "бухгалтерии"
    "support" -> "техподдержки"
    "editor" -> "редактора блога"
    "rent" -> "аренды"
    "sauna" -> "сауны"
    else -> "клиента"
}

/**
 * Meta line for a staff row: the role titles via [ownerRoleTitle], then the
 * coach's load if there is one, or "групп пока нет" for a coach without groups.
 */
fun staffMeta(member: StaffMember, load: CoachLoad?): String {
    val roles = member.roles.ifEmpty { listOf(member.currentRole) }
    val roleLine = roles.map { ownerRoleTitle(it) }.distinct().joinToString(", ")
    // Branch order matters. A load with groups wins even if the roles lack "coach". Zero groups or
    // no load falls to the coach and owner cases, and otherwise no load part is added.
    val loadLine = when {
        load != null && load.groups > 0 ->
            "${plural(load.groups, "группа", "группы", "групп")} · " +
                "${plural(load.athletes, "человек", "человека", "человек")} · " +
                "${plural(load.monthLessons, "тренировка", "тренировки", "тренировок")} за месяц"
        // A coach without groups yet.
        "coach" in roles -> "групп пока нет"
        // An owner without the admin role is shown as administrator.
        "owner" in roles && "admin" !in roles -> "администратор"
        else -> null
    }
    // Null parts are skipped.
    return listOfNotNull(roleLine, loadLine).joinToString(" · ")
}

/** Staff headcount: coaches and administrators. */
fun staffCountText(s: OwnerSummary): String = buildString {
    // Counts come from the summary, not from the staff list on screen.
    append(plural(s.people.coaches, "тренер", "тренера", "тренеров"))
    append(" · ")
    append(plural(s.people.admins, "администратор", "администратора", "администраторов"))
}

/** Current month number, 1..12; 1 if today() can't be parsed. */
private fun monthNumberNow(): Int =
    today().substring(5, 7).toIntOrNull()?.coerceIn(1, 12) ?: 1

/** The current month in nominative case. */
fun monthNow(): String = MONTHS_NOMINATIVE[monthNumberNow()]

/** The current year. */
fun yearNow(): String = today().take(4)

/**
 * Revenue change against the previous month, in percent, e.g. "+12% к марту".
 */
fun deltaText(revenue: String, prev: String): String {
    val cur = revenue.toDoubleOrNull() ?: 0.0
    val old = prev.toDoubleOrNull() ?: 0.0
    // January compares against December, index 12. The month tables keep an empty entry at 0 so
    // the index equals the month number.
    val prevMonth = MONTHS_DATIVE[if (monthNumberNow() == 1) 12 else monthNumberNow() - 1]
    // Unparsable strings count as 0. A previous month of 0 or less gives a fixed phrase instead of
    // dividing by it.
    if (old <= 0.0) return "месяцем раньше выручки не было"
    // A current value of 1200 against 1000 gives 20, and against 1000 a current 900 gives -10.
    // Halves round up, so 12.5 gives 13. An unparsable current revenue gives -100.
    val pct = ((cur - old) / old * 100).roundToInt()
    // Only positive values get an explicit "+". Negatives carry their own sign, and 0 prints as
    // "0%".
    return "${if (pct > 0) "+" else ""}$pct% к $prevMonth"
}

/** Month names in nominative case. Index 1..12. */
private val MONTHS_NOMINATIVE = listOf(
    "", "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
)

/** Month names in dative case (for the month-to-month comparison). Index 1..12. */
private val MONTHS_DATIVE = listOf(
    "", "январю", "февралю", "марту", "апрелю", "маю", "июню",
    "июлю", "августу", "сентябрю", "октябрю", "ноябрю", "декабрю",
)
