/*
 * Renders the child signup request form as a lazy list that reads one SignupForm snapshot and
 * sends each field edit back through model.editSignup as a copy transform, so the view model holds
 * the form state. The chosen direction is local UI state, seeded from the view model's
 * poolDirection, and it only filters which groups are listed. Hints, the group list and the
 * start-date question appear depending on year validity, loading, group availability and whether a
 * group is picked. Busy and error flags come from signupState(state); busy disables both submit
 * and the start question.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.ui.common.StartChoice
import ru.pelvovan.app.ui.common.StartDateQuestion

@Composable
fun ClientSignupScreen(
    form: SignupForm,
    model: ClientViewModel,
    state: State<ClientState>,
) {
    val direction = state.value.poolDirection
    // distinct keeps the first occurrence, so directions stay in the order their groups arrive;
    // the list is recomputed only when form.groups changes.
    val directions = remember(form.groups) { form.groups.map(::directionOf).distinct() }
    // Keyed on both inputs, so a new poolDirection or a new group list resets the local pick;
    // takeIf yields null when the view model's direction matches no loaded group, e.g. direction
    // "A" with directions ["B", "C"] gives null.
    val directionState = remember(direction, directions) {
        mutableStateOf(direction.takeIf { it in directions })
    }
    val selectedDirection = directionState.value

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp), contentPadding = PaddingValues(bottom = 22.dp)) {
        item { 
            Column(Modifier.padding(horizontal = PoolScreenPadding)) { 
                // remember(model) keeps the same back callback across recompositions instead of a
                // fresh lambda each time.
                ScreenHeader("Заявка на запись", onBack = remember(model) { 
                    { model.goBack() } 
                }) 
            } 
        }
        // The error item is emitted on every composition, whatever signupState reports.
        item { ScreenError(signupState(state).error) }
        item { 
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) { 
                val birthDate = form.birthDate
                // birthYear is the first four characters of the ISO date, e.g. "2016-05-03" gives
                // "2016"; a shorter string yields fewer characters.
                DateField(
                    value = birthDate,
                    onValueChange = { iso ->
                        model.editSignup { field ->
                            field.copy(birthDate = iso, birthYear = iso.take(4))
                        }
                    },
                    label = "Дата рождения ребёнка",
                    supporting = "По году рождения подбираются группы",
                )
            } 
        }
        item { 
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) { 
                val lastName = form.lastName
                PoolField(
                    value = lastName,
                    onValueChange = { value ->
                        model.editSignup { it.copy(lastName = value) }
                    },
                    label = "Фамилия ребёнка",
                )
            } 
        }
        item { 
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) { 
                val firstName = form.firstName
                PoolField(
                    value = firstName,
                    onValueChange = { value ->
                        model.editSignup { it.copy(firstName = value) }
                    },
                    label = "Имя ребёнка",
                )
            } 
        }
        // The match item has a fixed key and exists only while form.match is non-null.
        form.match?.let { match ->
            item(key = "second-parent") {
                signupMatchItem(match, model, state)
            }
        }
        item { 
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) { 
                val parentName = form.parentName
                PoolField(
                    value = parentName,
                    onValueChange = { value ->
                        model.editSignup { it.copy(parentName = value) }
                    },
                    label = "Как к вам обращаться",
                )
            } 
        }

        // This general hint appears in all three not-ready cases, alongside the specific hint
        // chosen below.
        if (!form.yearValid || form.loadingGroups || form.groups.isEmpty()) {
            item {
                pendingGroupsHint()
            }
        }

        // Checks run in order, so an invalid year wins over loading, and loading wins over an
        // empty group list; groups are listed only when all three pass.
        if (!form.yearValid) {
            item { yearInvalidHint() }
        } else if (form.loadingGroups) {
            item { loadingGroupsHint() }
        } else if (form.groups.isEmpty()) {
            item { noGroupsHint() }
        } else {
            // Direction chips appear only when groups span at least two directions; with one,
            // nothing needs choosing.
            if (directions.size > 1) {
                item(key = "directions") {
                    directionChoices(selectedDirection, directions, directionState, model)
                }
            }
            // With several directions, groups are shown only after one is picked.
            val shownGroups = if (selectedDirection != null) {
                form.groups.filter { directionOf(it) == selectedDirection }
            } else {
                // With a single direction and no pick, every group is shown; with several and no
                // pick, the list stays empty until a chip sets directionState.
                if (directions.size > 1) emptyList() else form.groups
            }
            // Tapping the selected group again clears it, e.g. groupId 5 tapped on 5 becomes null,
            // tapped on 7 becomes 7.
            groupChoices(this, shownGroups, form.groupId, "group") { id -> model.editSignup { it.copy(groupId = if (it.groupId == id) null else id) } }
            item { groupsFooter() }
        }
        // The start question waits for a group, since it depends on which group was picked.
        if (form.groupId != null) {
            item { 
                val start = form.start
                // Both callbacks are remembered per model so StartDateQuestion receives stable
                // lambdas; retry reloads the signup groups.
                val pick = remember(model) { { next: StartChoice -> model.editSignup { it.copy(start = next) } } }
                val retry = remember(model) { { model.loadSignupGroups() } }
                StartDateQuestion(
                    value = start,
                    onValueChange = pick,
                    onRetry = retry,
                    modifier = Modifier.padding(horizontal = PoolScreenPadding),
                    enabled = !signupState(state).busy,
                )
            }
        }

        item { 
            val consent = form.consent
            PoolConsentCheck(
                checked = consent,
                title = "Согласен на обработку персональных данных — своих и ребёнка",
                body = "Фамилия, год рождения, справки и посещаемость нужны бассейну для договора, допуска к воде и квитанций.",
                onCheckedChange = { value ->
                    model.editSignup { field -> field.copy(consent = value) }
                },
            ) 
        }
        item { 
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 16.dp)) { 
                PoolButton(
                    text = "Отправить заявку",
                    onClick = remember(model) { 
                        { model.submitSignup() } 
                    },
                    enabled = form.canSend && !signupState(state).busy,
                    fullWidth = true,
                )
                // When a match exists the form warns that the child is already enrolled, pointing
                // to the match item above.
                if (form.match != null) {
                    Text(
                        text = "Заявка не нужна: этого ребёнка уже записали — смотрите выше.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                // The consent note shows while the box is unchecked, matching the consent the form
                // requires.
                if (!form.consent) {
                    Text(
                        text = "Без согласия записать нельзя: бассейн не вправе хранить данные ребёнка.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                Text(
                    text = "Дальше откроется анкета: без неё заявка администратору не уйдёт.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // The price is a constant in code, formatted by money, and does not come from the
                // form or the selected group.
                Text(
                    text = "Для второго и следующих детей семьи абонемент — ${money(4_000L)} в месяц",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            } 
        }
    }
}
