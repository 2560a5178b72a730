/*
 * Draws one row of the certificate approval queue for a lazy list position. From the certificate
 * at index it works out whether a file exists and has been seen, and that gates the decision
 * buttons. It also splits the reading into an info or a warning hint and formats the contact
 * phone. Callbacks are remembered in a fixed order: a recalc action only when certHasRecalcToo
 * holds, then open, approve and reject. All of it is handed to QueueRow, and the MutableState
 * fields are passed on to the action objects.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.Certificate

class CertificateQueueItemContent(

    private val items: List<Certificate>,

    private val viewModel: AdminViewModel,

    private val approving: MutableState<*>,

    private val approvingPick: MutableState<*>,

    private val fileHint: MutableState<*>,

    private val viewingCert: MutableState<*>,

    private val rejecting: MutableState<*>,

) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {

        var dirty = changed

        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")

        // The caller's bits win; only when they are unset does the composer compare scope and set
        // 0x4 for changed or 0x2 for unchanged.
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
            val cert = items[index]

            composer.startReplaceGroup(-796725534)

            sourceInformation(composer, "CN(cert)*4301@197515L541,4315@198293L126,4319@198452L20,4269@195389L3102:AdminScreens.kt#ia2fnb")

            // URL файла берём, только если нет вложения; «просмотрено» —

            // по id вложения, иначе по id справки.

            val fnUrl = cert.fileUrl?.takeIf { it.isNotBlank() && cert.attachmentId == null }

            // Example: attachmentId "a1" with a fileUrl set gives a null fnUrl, so seen depends
            // only on "a1" being in seenFiles. A null attachmentId with a non-blank fileUrl checks
            // cert.id instead.
            val seen = cert.attachmentId?.let { viewModel.seenFiles.contains(it) }

                ?: (fnUrl != null && viewModel.seenFiles.contains(cert.id))

            // A blank fileUrl counts as no file, so with no attachment none is true, seen is false
            // and canDecide still becomes true.
            val none = cert.attachmentId == null && fnUrl == null

            // Every queued certificate is shown with the Wait status.
            val kind = RowStatus.Wait

            // A null athlete name falls back to a fixed label.
            val who = cert.athleteName ?: "Спортсмен"

            val note = "$who · справка: ${kindTitle(cert.kind)}"

            val extra = certDetails(cert)

            // Прочтение справки: обычная подсказка и предупреждение (warn)

            // показываются отдельно.

            val hintInfoRaw = cert.reading?.takeIf { it.level != "warn" }?.text

                ?.takeIf { it.isNotBlank() }

            // A reading yields at most one of the two hints, because its level either equals
            // "warn" or not; blank text yields neither.
            val hintWarnRaw = cert.reading?.takeIf { it.level == "warn" }?.text

                ?.takeIf { it.isNotBlank() }

            // Телефон для связи — только если поле заполнено.

            val contact = cert.contactPhone?.takeIf { it.isNotBlank() }?.let { formatPhone(it) }

            // «Посмотреть» доступно, если есть файл.

            val openAvailable = !none

            // Файла нет или он уже просмотрен.

            val canDecide = none || seen

            val primaryLabel = certApproveLabel(cert)

            // Stays null unless certHasRecalcToo is true, so QueueRow gets no extra action
            // otherwise.
            var action: Pair<String, () -> Unit>? = null

            if (certHasRecalcToo(cert)) {

                // The remembered recalc slot lives inside this group, so it exists only while this
                // branch is taken.
                composer.startReplaceGroup(-794477694)

                sourceInformation(composer, "4299@197402L46")

                sourceInformationMarkerStart(composer, 805657208, "CC(remember):AdminScreens.kt#9igjgp")

                val recalcChanged = composer.changedInstance(cert)

                val recalcRemembered = composer.rememberedValue()

                val onRecalc = if (recalcChanged || recalcRemembered === Composer.Companion.Empty) {

                    val created = CertificateRecalcAction(cert, approving, approvingPick)

                    composer.updateRememberedValue(created)

                    created

                } else {

                    recalcRemembered

                }

                sourceInformationMarkerEnd(composer)

                action = "Сделать перерасчёт" to (onRecalc as Function0<Unit>)

                composer.endReplaceGroup()

            } else {

                // An empty group with its own key keeps the group structure balanced when there is
                // no recalc action.
                composer.startReplaceGroup(-794358221)

                composer.endReplaceGroup()

            }

            // Remembered slots are read by position, so these blocks must run in the same order on
            // every pass. fnUrl is compared by equality and the others by instance.
            sourceInformationMarkerStart(composer, 805661319, "CC(remember):AdminScreens.kt#9igjgp")

            val openChanged = composer.changedInstance(cert) or composer.changedInstance(viewModel) or composer.changed(fnUrl)

            val openRemembered = composer.rememberedValue()

            val onOpen = if (openChanged || openRemembered === Composer.Companion.Empty) {

                val created = CertificateOpenAction(cert, viewModel, fnUrl, fileHint, viewingCert)

                composer.updateRememberedValue(created)

                created

            } else {

                openRemembered

            }

            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 805685800, "CC(remember):AdminScreens.kt#9igjgp")

            val approveChanged = composer.changedInstance(cert)

            val approveRemembered = composer.rememberedValue()

            // Keyed only on cert, so a new certificate instance replaces the stored approve
            // action.
            val onApprove = if (approveChanged || approveRemembered === Composer.Companion.Empty) {

                val created = CertificateApproveAction(cert, approving, approvingPick)

                composer.updateRememberedValue(created)

                created

            } else {

                approveRemembered

            }

            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 805690782, "CC(remember):AdminScreens.kt#9igjgp")

            val rejectChanged = composer.changedInstance(cert)

            val rejectRemembered = composer.rememberedValue()

            // Like approve, this is recreated only for a different cert instance; rejecting is
            // captured once with it.
            val onReject = if (rejectChanged || rejectRemembered === Composer.Companion.Empty) {

                val created = CertificateRejectAction(cert, rejecting)

                composer.updateRememberedValue(created)

                created

            } else {

                rejectRemembered

            }

            sourceInformationMarkerEnd(composer)

            // The casts turn the Any? values read from remembered slots back into callbacks.
            QueueRow(kind, note, extra, contact, null, openAvailable, hintWarnRaw, null, hintInfoRaw, null, null, seen, none, canDecide, "Посмотреть", primaryLabel, action, onOpen as Function0<Unit>, onApprove as Function0<Unit>, onReject as Function0<Unit>, null, null, null, composer, 24582, 24576, 0, 7341696)

            composer.endReplaceGroup()

            if (isTraceInProgress()) {

                traceEventEnd()

            }

        } else {

            // On a skipped pass the earlier row content stays as it was.
            composer.skipToGroupEnd()

        }

    }

}
