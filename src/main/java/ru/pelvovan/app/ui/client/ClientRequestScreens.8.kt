package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete

@Composable
fun ClientFixRequestScreen(
    model: ClientViewModel,
    form: FixForm,
    athlete: Athlete?,
    willOpenFreshGroup: Boolean,
) {
    // A single item lets the whole form scroll as one block on short screens.
    LazyColumn {
        item {
            Column(
                Modifier.padding(PoolScreenPadding, 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                if (form.sameName) {
                    // ФИО ребёнка совпало с ФИО родителя: просим исправить или подтвердить.
                    Text(
                        "ФИО ребёнка совпадает с вашим.",
                        color = RowStatus.Crit.Ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                    )
                    Text(
                        "Нужны фамилия и имя ребёнка, который будет заниматься.",
                        modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                        color = Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                    // FlowRow lets the two buttons wrap onto a second line when the screen is too
                    // narrow for both.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The lambda returns the form as it is, so no field is changed by this
                        // call.
                        PoolButton(
                            text = "Исправить данные ребёнка",
                            onClick = { model.editFix { it } },
                            small = true,
                        )
                        // Passing true confirms that the matching name is intended; the main
                        // button calls sendFix() without it.
                        PoolButton(
                            text = "Всё верно, занимается он(а)",
                            onClick = { model.sendFix(true) },
                            variant = PoolButtonVariant.Ghost,
                            small = true,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // A null error shows nothing. The documents button below appears only when the
                // athlete is known too.
                form.error?.let { error ->
                    Text(
                        error,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = RowStatus.Crit.Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                    // Ошибку можно исправить только через анкету спортсмена.
                    if (form.needsDocuments && athlete != null) {
                        PoolButton(
                            text = "Открыть анкету",
                            onClick = { model.openDocuments(athlete) },
                            variant = PoolButtonVariant.Secondary,
                            small = true,
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                }
                // Sending stays disabled while the names match, even if canSend is true. In that
                // state the only way to send is the confirmation button above, which calls
                // sendFix(true).
                PoolButton(
                    text = "Отправить",
                    onClick = { model.sendFix() },
                    enabled = form.canSend && !form.sameName,
                    block = true,
                )
                // Only the hint text depends on willOpenFreshGroup; the send action is the same
                // either way.
                Text(
                    when {
                        willOpenFreshGroup ->
                            "Заявка уйдёт администратору уже с новой группой."
                        else -> "Заявка уйдёт администратору снова — очередь начинать заново не нужно."
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}
