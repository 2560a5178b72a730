package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.SecondParentMatch

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyItemScope.directionItem(
    directionToShow: String?,
    directionGroups: List<SignupDirection>,
    selectedDirection: MutableState<String?>,
    model: ClientViewModel,
): Unit {
    Column(
        modifier = Modifier.padding(horizontal = (PoolScreenPadding)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionKicker("Направление")

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.0f.dp),
            verticalArrangement = Arrangement.spacedBy(8.0f.dp)
        ) {
            for (direction in directionGroups) {
                // Keyed on the state holder, direction and model so each button keeps the same
                // click lambda across recompositions and gets a new one only when one of these
                // changes.
                val key = remember(selectedDirection, direction, model) {
                    {
                        selectedDirection.value = direction.key
                        // Drop the chosen group if it does not belong to the newly picked direction.
                        model.editSignup { current ->
                            val stillFits = current.groups.any {
                                // A null groupId, or an id not found in groups, never matches, so
                                // in both cases groupId ends up null.
                                it.id == current.groupId && directionOf(it) == direction.key
                            }
                            if (stillFits) current else current.copy(groupId = null)
                        }
                        // Makes the lambda return Unit whatever editSignup returns, so it fits
                        // onClick.
                        Unit
                    }
                }

                PoolButton(
                    text = direction.title + " · " + direction.count,
                    onClick = key,
                    variant = (if (directionToShow == direction.key) PoolButtonVariant.Primary else PoolButtonVariant.Secondary),
                    compact = true
                )
            }
        }
        // The hint shows only while no direction is shown.
        if ((directionToShow == null)) {
            Text(
                text = "Выберите направление — покажем его группы.",
                modifier = Modifier.padding(top = (8.0f).dp),
                color = Neutral700,
                fontSize = 14.0f.sp,
                lineHeight = 19.0f.sp
            )
        }
    }
    Unit
}

@Composable
private fun LazyItemScope.guardianItem(
    guardianHint: SecondParentMatch?,
    model: ClientViewModel,
    state: State<ClientState>,
): Unit {
    // Reading state.value here recomposes this item whenever the state changes.
    val guardianBusy = state.value.guardianBusy
    // One callback per model, so a change in guardianBusy does not hand the banner a new lambda.
    val key = remember(model) { { model.askGuardianAccess() } }
    SecondParentBanner(guardianHint, guardianBusy, key)
}
