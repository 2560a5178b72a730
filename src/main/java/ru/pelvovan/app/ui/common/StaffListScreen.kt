/*
 * Shows the pool's staff as a scrolling list, with a count in the header and a call button for
 * each member who has a phone number. The screen builds its view model from the pool API in
 * LocalPool and starts loading once when it enters composition. It then reads the model's items
 * and error: null items mean it is still loading or has failed, and an empty list means there are
 * no staff. Each row's subtitle is built from rolesTitle, the group count and the formatted phone
 * number.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/** Список штата бассейна: у каждого сотрудника виден рабочий номер и кнопка «Позвонить». */
@Composable
fun StaffListScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory passes pool.api into the model; viewModel keeps the same instance across
    // recompositions, so later changes to pool do not rebuild it.
    val model: StaffListViewModel = viewModel(factory = viewModelFactory {
        initializer { StaffListViewModel(pool.api) }
    })
    // The Unit key runs this once per entry into composition, not on every recomposition; retry
    // goes through ErrorState instead.
    LaunchedEffect(Unit) { model.load() }
    val items = model.items
    val error = model.error
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // The staff count appears only after items load; while items is null the header
                // gets a null subtitle.
                ScreenHeader("Тренеры", items?.let { "${plural(it.size, "человек", "человека", "человек")} в штате" }, onBack)
            }
        }
        // While items is null, a non-null error shows the error state, whose retry calls
        // load(true); otherwise a spinner is shown.
        if (items == null) {
            item {
                if (error == null) Loading()
                else ErrorState("Не удалось загрузить", error, { model.load(true) })
            }
            // Ends the list builder early, so only the header and the status item are shown.
            return@LazyColumn
        }
        if (items.isEmpty()) {
            item { EmptyState("Штат пуст", modifier = Modifier.padding(16.dp)) }
            return@LazyColumn
        }
        // Сначала по числу групп, затем по имени.
        val sorted = items.sortedWith(compareByDescending<StaffMember> { it.groups }.thenBy { it.name })
        // Compose requires the keys in one LazyColumn to be unique, so two members with the same
        // id would make it throw.
        items(sorted.size, key = { sorted[it].id }) { idx ->
            val st = sorted[idx]
            Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.CenterVertically) {
                // When a member has no name, the avatar uses the raw phone string in its place.
                AvatarInitial(st.name.ifBlank { st.phone }, 38.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(st.name.ifBlank { formatPhone(st.phone) }, color = Ink,
                        fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                    // Absent pieces are dropped, but rolesTitle always returns text, so the
                    // subtitle always has at least the roles part. For example: "тренер · 3 группы
                    // · phone".
                    val parts = listOfNotNull(
                        rolesTitle(st.roles),
                        st.groups.takeIf { it > 0 }?.let { plural(it, "группа", "группы", "групп") },
                        st.phone.takeIf { it.isNotBlank() }?.let { formatPhone(it) },
                    )
                    Text(parts.joinToString(" · "), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                }
                if (st.phone.isNotBlank()) {
                    Spacer(Modifier.width(12.dp))
                    PoolButton("Позвонить", {
                        // Keeps only digits and adds a plus sign, so "8 (912) 345-67-89" becomes
                        // "tel:+89123456789".
                        val digits = st.phone.filter { it.isDigit() }
                        openUrl("tel:+$digits")
                    }, variant = PoolButtonVariant.Secondary, compact = true, icon = Res.drawable.ic_phone)
                }
            }
        }
        // Leaves empty space after the last row.
        item { Spacer(Modifier.height(96.dp)) }
    }
}

/** Роли штата на русском; неизвестные роли пропускаются. */
private fun rolesTitle(roles: List<String>): String {
    // Keeps the order of the input roles and keeps duplicates; codes outside this table are
    // dropped.
    val titles = roles.mapNotNull {
        when (it) {
            "coach" -> "тренер"
            "admin" -> "администратор"
            "sauna" -> "сауна"
            "rent" -> "аренда"
            "accountant" -> "бухгалтерия"
            "support" -> "техподдержка"
            "editor" -> "редактор блога"
            "owner" -> "владелец"
            else -> null
        }
    }
    // An empty list, or a list with only unknown codes, gives "без роли".
    return titles.joinToString(", ").ifBlank { "без роли" }
}
