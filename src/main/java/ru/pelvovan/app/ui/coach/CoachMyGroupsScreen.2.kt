package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_caret_right
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_paper_plane_right
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.ui.admin.scheduleLine

/**
 * Раскрывающаяся карточка группы тренера: название, расписание, теги,
 * действия группы, состояние отправки фото и, в раскрытом виде, состав.
 */
@Composable
private fun GroupRow(
    group: Group,
    expanded: Boolean,
    members: List<GroupMember>,
    loading: Boolean,
    failed: Boolean,
    onRetry: () -> Unit,
    onToggle: () -> Unit,
    /** Что сейчас происходит с отправкой фото этой группы ([MediaJob]). */
    mediaJob: MediaJob,
    /** Уже отправленные фото в эту группу. */
    mediaSent: List<MediaPost>,
    /** Фото готовится — кнопка «Фото группе» в это время неактивна. */
    mediaPreparing: Boolean,
    /** Открыть выбор фото под эту группу. */
    onMedia: () -> Unit,
    /** «Повторить» после сбоя отправки. */
    onMediaRetry: () -> Unit,
    /** «Отозвать» уже отправленное фото. */
    onMediaRevoke: (MediaPost) -> Unit,
    onAddChild: (() -> Unit)? = null,
    onCapacity: (() -> Unit)? = null,
    onMessage: (() -> Unit)? = null,
    onParentPhone: ((GroupMember) -> Unit)? = null,
    onParentReset: ((GroupMember) -> Unit)? = null,
    onMove: ((GroupMember) -> Unit)? = null,
    onWrite: ((GroupMember) -> Unit)? = null,
    absence: (String) -> AbsenceFlag? = { null },
    onAbsence: ((GroupMember) -> Unit)? = null,
    payMonth: String? = null,
    reminding: Boolean = false,
    remindedToday: (String, String) -> Boolean = { _, _ -> false },
    onRemind: (GroupMember) -> Unit = {},
    onRemindAll: (List<GroupMember>) -> Unit = {},
) {
    // Tapping anywhere on the card toggles it. The buttons inside handle their own taps.
    Column(
        modifier = Modifier
            .coachCard()
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // — Шапка: название, расписание и стрелка раскрытия.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(group.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    scheduleLine(group),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // A 90° turn points the right caret down when expanded. The description names the
            // action the tap will perform.
            Icon(
                painterResource(Res.drawable.ic_caret_right),
                if (expanded) "Свернуть" else "Показать состав",
                modifier = Modifier
                    .size(20.dp)
                    .graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                tint = Neutral600,
            )
        }
        // — Теги группы: годы рождения и заполненность.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(top = 8.dp),
        ) {
            // An empty list of years is treated like null, so no tag is drawn. For example, [2016,
            // 2014] becomes "2014, 2016 г. р.".
            val years = group.birthYears?.takeIf { it.isNotEmpty() }
            if (years != null) Tag("${years.sorted().joinToString(", ")} г. р.", RowStatus.Info)
            // The status comes from group.free, not from comparing enrolled with capacity. Free ==
            // 0 marks the group full.
            Tag(
                "записано ${group.enrolled} из ${group.capacity}",
                if (group.free == 0) RowStatus.Wait else RowStatus.Ok,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(top = 4.dp),
        ) {
            // This is the only group action that is always shown. The others appear only when
            // their callback is given.
            PoolButton(
                "Фото группе", onMedia,
                variant = PoolButtonVariant.Ghost, enabled = !mediaPreparing, wrapContent = true,
                leadingIcon = Res.drawable.ic_camera,
            )
            if (onAddChild != null) PoolButton(
                "Добавить ребёнка", onAddChild,
                variant = PoolButtonVariant.Ghost, wrapContent = true,
                leadingIcon = Res.drawable.ic_plus,
            )
            if (onMessage != null) PoolButton(
                "Написать группе", onMessage,
                variant = PoolButtonVariant.Ghost, wrapContent = true,
                leadingIcon = Res.drawable.ic_paper_plane_right,
            )
            if (onCapacity != null) PoolButton(
                "Наполняемость: ${group.capacity}", onCapacity,
                variant = PoolButtonVariant.Ghost, wrapContent = true,
            )
        }
        // Сразу под кнопками — состояние отправки фото ([MediaJob]).
        MediaLines(mediaJob, mediaSent, onMediaRetry, onMediaRevoke)

        // MediaLines above is drawn in both states, but the member list only when expanded.
        if (expanded) {
            Spacer(Modifier.height(12.dp))
            when {
                // The spinner appears only while nothing is listed yet. During a reload the
                // members already shown stay on screen. Because loading is checked before failed,
                // a retry in progress shows the spinner even if the failed flag is still set.
                loading && members.isEmpty() -> Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = Cyan700, strokeWidth = 2.dp,
                    )
                    Text(
                        "Смотрим, кто записан…", color = Neutral700,
                        fontSize = 14.sp, lineHeight = 19.sp,
                    )
                }
                // The error row with «Повторить» appears only when there is no list to fall back
                // on. A failed reload keeps the earlier members visible.
                failed && members.isEmpty() -> Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Состав не загрузился", Modifier.weight(1f),
                        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                    PoolButton("Повторить", onRetry, variant = PoolButtonVariant.Secondary, wrapContent = true)
                }
                // This branch is reached only when the load is neither running nor failed, so the
                // empty list really means nobody is enrolled.
                members.isEmpty() -> Text(
                    "В группе пока никого", color = Neutral700,
                    fontSize = 14.sp, lineHeight = 19.sp,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Неоплатившие за месяц и кнопка «напомнить» им всем разом.
                    val unpaid = members.filter { it.payStatus == "unpaid" }
                    if (unpaid.isNotEmpty()) Column {
                        // Without a month title, "Этот месяц" is used. For example, 3 unpaid out
                        // of 12 gives "…: не оплачен у 3 из 12".
                        Text(
                            "${payMonthTitle(payMonth) ?: "Этот месяц"}: не оплачен у " +
                                "${unpaid.size} из ${members.size}",
                            color = Magenta700,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 19.sp,
                        )
                        // The button passes the unpaid list from this composition. It is disabled
                        // while reminding is true, so a second batch cannot start before the first
                        // ends.
                        PoolButton(
                            "Напомнить всем, у кого не оплачено",
                            { onRemindAll(unpaid) },
                            variant = PoolButtonVariant.Secondary,
                            enabled = !reminding, wrapContent = true,
                            leadingIcon = Res.drawable.ic_megaphone,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                    members.forEachIndexed { i, m ->
                        // Звонок и сброс доступа — только у участников с контактом родителя.
                        val onPhone = onParentPhone
                            ?.takeIf { m.contactId != null }
                            ?.let { { it(m) } }
                        val onReset = onParentReset
                            ?.takeIf { m.contactId != null }
                            ?.let { { it(m) } }
                        // Each lambda captures its own m, so every row acts on its own member.
                        val onMoveMember = onMove?.let { { it(m) } }
                        val onWriteMember = onWrite?.let { { it(m) } }
                        // Numbering starts at 1 and follows the order of the members list.
                        MemberRow(
                            number = i + 1,
                            member = m,
                            onParentPhone = onPhone,
                            onParentReset = onReset,
                            onMove = onMoveMember,
                            onWrite = onWriteMember,
                            absence = absence(m.id),
                            onAbsence = onAbsence?.let { { it(m) } },
                            payMonth = payMonth,
                            reminding = reminding,
                            remindedToday = { kind -> remindedToday(m.id, kind) },
                            onRemind = { onRemind(m) },
                        )
                    }
                }
            }
        }
    }
}
