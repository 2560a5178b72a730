/*
 * Compose screen that collects a new staff member's full name, phone and roles, and submits them
 * through the view model. The name, phone and two role flags are remembered local state. Each
 * recomposition recomputes the name parts, the role list, the role label and whether the add
 * button is enabled. Pressing the button passes these values to viewModel.addStaff and then calls
 * onBack.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.PoolScreenPadding

@Composable
fun OwnerNewStaffScreen(viewModel: OwnerViewModel, presetRole: String = "coach", onBack: () -> Unit = {}) {
    var fullName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The flags start from presetRole. The default "coach" pre-checks trainer. Any value other
    // than "coach" or "admin" leaves both unchecked, so the button stays disabled until a role is
    // toggled on.
    var isTrainer by remember { mutableStateOf(presetRole == "coach") }
    var isAdmin by remember { mutableStateOf(presetRole == "admin") }
    // Splitting on a single space leaves empty pieces where spaces repeat, and the filter drops
    // them. For example, " Ivanov  Ivan " becomes ["Ivanov", "Ivan"].
    val nameParts = fullName.trim().split(" ").filter { it.isNotBlank() }
    // The list is always ordered coach before admin. With both flags on it is ["coach", "admin"].
    val roles = listOfNotNull(if (isTrainer) "coach" else null, if (isAdmin) "admin" else null)
    val roleLabel = when {
        isTrainer && isAdmin -> "тренер и администратор"
        isTrainer -> "тренер"
        isAdmin -> "администратор"
        else -> ""
    }
    // Requiring at least two name parts means nameParts[1] exists whenever the button can fire.
    // With exactly two parts, the third name argument is an empty string.
    val canAdd = nameParts.size >= 2 && phoneComplete(phone) && roles.isNotEmpty()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Новый сотрудник", "войдёт по номеру телефона", onBack)
            Text(
                "Сотрудник войдёт по номеру телефона с паролем по умолчанию. Тренер увидит свои группы, администратор — всех клиентов.",
                Modifier.padding(bottom = 14.dp), color = Neutral700, fontSize = 15.sp, lineHeight = 21.sp,
            )
            PoolField(fullName, { fullName = it }, "ФИО", "Фамилия Имя Отчество", modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
            PhoneField(phone, { phone = it }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
            Text("Роли", color = Ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 16.sp)
        }
        // Each row flips its own flag, so both roles can be on at once.
        PoolRadio(isTrainer, { isTrainer = !isTrainer }, "Тренер", "ведомости, передачи, журнал")
        PoolRadio(isAdmin, { isAdmin = !isAdmin }, "Администратор", "заявки, клиенты, оплата")
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 14.dp)) {
            // With no role chosen, the label falls back to this text, and the button stays
            // disabled because roles is empty.
            val roleTitle = roleLabel.ifBlank { "роль не выбрана" }
            // Name parts: last name, first name, then the rest as patronymic
            PoolButton("Добавить · $roleTitle", { viewModel.addStaff(roles, nameParts.first(), nameParts[1], nameParts.drop(2).joinToString(" "), phone); onBack() }, enabled = canAdd)
            Text("Пароль по умолчанию сообщит бассейн — попросите сменить его при первом входе.",
                Modifier.padding(top = 8.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(28.dp))
    }
}
