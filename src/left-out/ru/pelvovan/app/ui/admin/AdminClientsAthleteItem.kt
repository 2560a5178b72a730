/*
 * Draws one row of the admin client list for a lazy list position. Change checks on scope and
 * index decide whether the body runs or the earlier output is kept. When it runs, the athlete at
 * index is joined with its family note, its parent's presence found through parentOf and then
 * appPresence, and an open callback remembered across recompositions.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.pelvovan.app.data.remote.AppPresence
import ru.pelvovan.app.data.remote.ClientAthlete

class AdminClientsAthleteItem(

    private val items: List<ClientAthlete>,

    private val familyOf: Map<String, List<ClientAthlete>>,

    private val parentOf: Map<String, String>,

    private val viewModel: AdminViewModel,

    private val appPresence: Map<String, AppPresence>,

) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {

        var dirty = changed

        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")

        // The composer is asked only when the caller left these bits unset; 0x4 then marks scope
        // as changed and 0x2 as unchanged.
        if (dirty and 0x6 == 0) {

            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2

        }

        if (dirty and 0x30 == 0) {

            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10

        }

        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {

            if (isTraceInProgress()) {

                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")

            }

            // index must lie within items, or the list access throws.
            val athlete = items[index]

            composer.startReplaceGroup(-1328665087)

            sourceInformation(composer, "CN(athlete)*6706@305769L34,6702@305573L230:AdminScreens.kt#ia2fnb")

            // Пометка о семье и присутствие родителя в приложении.

            val fam = familyNote(familyOf[athlete.id].orEmpty())

            // With no parent id the presence is null, and a parent id with no appPresence entry
            // also gives null.
            val pid = parentOf[athlete.id]

            val pres = pid?.let { appPresence[it] }

            sourceInformationMarkerStart(composer, -1982516738, "CC(remember):AdminScreens.kt#9igjgp")

            val openChanged = composer.changedInstance(viewModel) or composer.changedInstance(athlete)

            val openRemembered = composer.rememberedValue()

            // The first composition finds Composer.Empty and stores a new callback. Later passes
            // reuse it until viewModel or athlete is a different instance, so AthleteRow keeps
            // getting the same lambda.
            val onOpen = if (openChanged || openRemembered === Composer.Companion.Empty) {

                val created = AdminClientsOpenCard(viewModel, athlete)

                composer.updateRememberedValue(created)

                created

            } else {

                openRemembered

            }

            sourceInformationMarkerEnd(composer)

            // The cast is needed because the remembered value is read back as Any?.
            AthleteRow(athlete, fam, pres, onOpen as Function0<Unit>, composer, ClientAthlete.`$stable` or (AppPresence.`$stable` shl 6), 0)

            composer.endReplaceGroup()

            if (isTraceInProgress()) {

                traceEventEnd()

            }

        } else {

            // Reached when shouldExecute declines, so the row's earlier content is left untouched.
            composer.skipToGroupEnd()

        }

    }

}
