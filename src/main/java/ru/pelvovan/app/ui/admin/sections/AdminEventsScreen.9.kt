package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.ClientAthlete
import ru.pelvovan.app.data.remote.ClientRow

/**
 * Содержимое диалога добавления в мероприятие: условия оплаты, поиск по фамилии или телефону
 * и список найденных спортсменов; нажатие на строку передаёт id спортсмена в [onPick].
 */
@Composable
private fun addToEventDialogBody(
    title: String,
    amount: String,
    inPool: Boolean,
    byTrainer: Boolean,
    byPhone: Boolean,
    found: List<Pair<ClientRow, ClientAthlete>>,
    allClients: List<ClientRow>,
    query: MutableState<String>,
    onPick: (String) -> Unit,
) {
    Text(
        "«$title» · участие ${amount.money()}" +
            when {
                // Only the first true flag is shown, so in-pool cash wins over trainer cash, which
                // wins over phone transfer. With no flag set, no payment method is named.
                inPool -> ", наличными в бассейне"
                byTrainer -> ", наличными тренеру"
                byPhone -> ", переводом по номеру телефона"
                else -> ""
            } +
            ". Деньги берут отдельно — отметьте оплату, когда принесут.",
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = query.value,
        onValueChange = { query.value = it },
        label = "Фамилия или телефон",
    )
    Spacer(Modifier.height(10.dp))
    if (found.isEmpty()) {
        // An empty client list is read as "not loaded yet". Otherwise an empty result means no
        // match or everyone already enrolled.
        val empty = if (allClients.isEmpty()) "Список клиентов ещё не загрузился"
        else "Никого не нашлось — или все уже записаны."
        Text(empty, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
    }
    // Rows are client–athlete pairs, so one client can appear several times. The pick passes the
    // athlete's id, not the client's.
    found.forEach { (client, athlete) ->
        Column(
            Modifier.fillMaxWidth()
                .clickable { onPick(athlete.id) }
                .padding(vertical = 8.dp),
        ) {
            Text(athlete.name, style = MaterialTheme.typography.titleSmall)
            // A null birth year is dropped, while a missing group shows "без группы", so the group
            // always appears.
            Text(
                listOfNotNull(athlete.birthYear?.let { "$it г. р." }, athlete.groupName ?: "без группы", formatPhone(client.phone))
                    .joinToString(" · "),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
