/*
 * Shows an admin screen that lists children's photo-consent answers, split into three tabs:
 * allowed, refused and not yet asked. AdminConsentScreen gets a screen-scoped
 * AdminConsentViewModel built from the api in LocalPool and hands it to AdminConsentBody. The body
 * keeps the selected tab's key in saveable state and asks the model to load that tab's page
 * whenever the key changes. It then renders either a loading or error placeholder, an empty
 * message, or one ConsentRow per item, reading the model's page and error.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.PhotoConsentRow
import ru.pelvovan.app.ui.admin.AdminViewModel

@Composable
fun AdminConsentScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory lambda runs only when the current ViewModelStoreOwner holds no
    // AdminConsentViewModel yet. Otherwise the existing instance is returned, so the api is
    // captured once, at first creation.
    val model: AdminConsentViewModel = viewModel {
        AdminConsentViewModel(api = pool.api)
    }
    AdminConsentBody(model = model, onBack = onBack)
}

@Composable
private fun AdminConsentBody(model: AdminConsentViewModel, onBack: () -> Unit) {
    // В сохраняемом состоянии держим ключ вкладки, а не сам enum.
    var state by rememberSaveable { mutableStateOf(ConsentTab.Allowed.key) }
    // If the saved key matches no entry, the screen falls back to Allowed. The key in state still
    // drives loading.
    val currentTab = ConsentTab.entries.firstOrNull { it.key == state } ?: ConsentTab.Allowed

    // Страницу списка грузим при смене вкладки.
    LaunchedEffect(state) { model.load(state) }

    // While page is null, totals is null too. The header then has no subtitle, and the tab buttons
    // show bare titles without counts.
    val page = model.page
    val totals = page?.totals

    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item {
            Column(modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)) {
                ScreenHeader(
                    title = "Согласие на съёмку",
                    subtitle = totals?.let { "ответили ${it.answered} из ${plural(it.families, "семья", "семьи", "семей")}" },
                    onBack = onBack,
                )

                Text(
                    text = "Тренер снимает детей на тренировке и присылает фото родителям. " +
                        "Ответ ставится сразу всем детям семьи, заведённым на тот момент; " +
                        "кого добавили позже — спросим у родителя при следующем входе. " +
                        "У кого отказ, тому кнопка «Фото» в ведомости не нажимается, " +
                        "и групповой снимок ему не уходит.",
                    modifier = Modifier.padding(bottom = 10.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )

                FlowRow(
                    modifier = Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ConsentTab.entries.forEach { tab ->
                        val count = when (tab) {
                            ConsentTab.Allowed -> totals?.allowed
                            ConsentTab.Refused -> totals?.refused
                            ConsentTab.Unasked -> totals?.unasked
                        }
                        PoolButton(
                            text = if (count != null) "${tab.title} · $count" else tab.title,
                            onClick = { state = tab.key },
                            variant = if (tab == currentTab) PoolButtonVariant.Primary else PoolButtonVariant.Ghost,
                            fullWidth = true,
                        )
                    }
                }
            }
        }

        // Without a page, only one placeholder item is emitted. It is a spinner when there is no
        // error, otherwise ErrorState whose retry reloads the current key. The return keeps every
        // later branch limited to the case where a page exists.
        if (page == null) {
            item {
                if (model.error == null) Loading() else ErrorState(
                    "Не удалось загрузить",
                    model.error,
                    { model.load(state) },
                )
            }
            return@LazyColumn
        }
        // Once a page exists, an error is shown as a single magenta line above the rows instead of
        // replacing the list.
        val error = model.error
        if (error != null) {
            item {
                Text(
                    text = error,
                    modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
                    color = Magenta700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }

        // The empty message depends on the tab. An empty Unasked page means every family has
        // answered.
        if (page.items.isEmpty()) {
            item {
                EmptyState(
                    when (currentTab) {
                        ConsentTab.Allowed -> "Пока никто не разрешил"
                        ConsentTab.Refused -> "Никто не отказался"
                        ConsentTab.Unasked -> "Все ответили"
                    },
                )
            }
            return@LazyColumn
        }

        // Row ids serve as item keys, so items keep their identity across reloads. LazyColumn
        // requires these ids to be unique within one page.
        items(page.items.size, key = { page.items[it].id }) { i ->
            ConsentRow(row = page.items[i], tab = currentTab)
        }
    }
}

/**
 * Renders one row with the child's name and group on the left and the parent's details on the
 * right, each column taking half the width. Missing group or parent get fixed placeholder text.
 */
@Composable
private fun ConsentRow(row: PhotoConsentRow, tab: ConsentTab) {
    // Две колонки: ребёнок с группой и родитель с телефоном и ответом.
    Row(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.name,
                color = Ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                text = row.groupName ?: "без группы",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.parent ?: "—",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            // The phone line is drawn only when the value is non-null and not blank, so an empty
            // phone leaves no gap.
            row.phone?.takeIf { it.isNotBlank() }?.let { phone ->
                Text(
                    text = formatPhone(phone),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            // The meta line appears only on answered tabs. It joins the formatted answer date and
            // the "со слов родителя" note (added only when source is "staff") with " · ". For
            // example, a date plus a staff source gives "date · со слов родителя". With neither,
            // the joined string is blank and no Text is drawn.
            if (tab != ConsentTab.Unasked) {
                listOfNotNull(
                    row.answeredAt?.let(::formatDate),
                    "со слов родителя".takeIf { row.source == "staff" },
                )
                    .joinToString(" · ")
                    .takeIf { it.isNotBlank() }
                    ?.let { meta ->
                        Text(text = meta, color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
                    }
            }
        }
    }
}
