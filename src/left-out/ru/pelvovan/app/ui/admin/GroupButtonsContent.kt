/*
 * Draws two secondary buttons for one group inside a flow row, labelled with its lane count and
 * its capacity. Clicking a button writes that group into a shared MutableState, lanesFor or
 * capacityFor. This records which group is picked for that edit. Each click handler is remembered
 * against the group instance, so recomposing with the same group reuses the same handler objects.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Group

internal class GroupButtonsContent(
    private val group: Group,
    private val lanesFor: MutableState<Group?>,
    private val capacityFor: MutableState<Group?>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override operator fun invoke(
        flowRowScope: FlowRowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C241@10596L20,241@10558L102,244@10813L23,242@10693L293:AdminGroupsScreen.kt#ia2fnb")
        // The composer uses the change flags to decide whether the body must run. When it
        // declines, the else branch skips the whole group and the buttons drawn last time stay in
        // place.
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1975110938,
                    changed,
                    -1,
                    "ru.pelvovan.app.ui.admin.AdminGroupsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdminGroupsScreen.kt:241)",
                )
            }
            // The label is the fixed prefix followed by group.lanes, so a group with 4 lanes shows
            // the prefix and then 4.
            val lanesText = "Дорожек: " + group.lanes
            sourceInformationMarkerStart(composer, -293931090, "CC(remember):AdminGroupsScreen.kt#9igjgp")
            // The handler is rebuilt only when the group instance changes. Recomposing with the
            // same group hands PoolButton the same callback object.
            val onLanesClick =
                composer.cache(composer.changedInstance(group)) {
                    SelectLanesAction(group, lanesFor)
                }
            sourceInformationMarkerEnd(composer)
            PoolButton(
                lanesText,
                onLanesClick,
                PoolButtonVariant.Secondary,
                false,
                false,
                true,
                false,
                null,
                null,
                0,
                composer,
                196992,
                984,
            )
            val capacityText = "Наполняемость: " + group.capacity
            sourceInformationMarkerStart(composer, -293924143, "CC(remember):AdminGroupsScreen.kt#9igjgp")
            // Cached the same way as the lanes handler and keyed on the group, but this handler
            // writes capacityFor.
            val onCapacityClick =
                composer.cache(composer.changedInstance(group)) {
                    SelectCapacityAction(group, capacityFor)
                }
            sourceInformationMarkerEnd(composer)
            PoolButton(
                capacityText,
                onCapacityClick,
                PoolButtonVariant.Secondary,
                false,
                false,
                true,
                false,
                null,
                null,
                0,
                composer,
                196992,
                984,
            )
            // Closes the trace section opened above, and only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
