/*
 * Draws one row of a lazy receipts list: given the item scope and an index, it takes the
 * ReceiptItem at that index, works out whether the receipt is disputed and whether several kids
 * are listed, and passes everything to ReceiptRow. Click handlers are the small action classes
 * ReceiptFileOpener, QrPaymentAction, DisputeAction and PaidWaitAction, kept in the composer's
 * remembered slots so the same instances survive recomposition until their keys change. The shared
 * qrFor, disputeFor and paidWait states are only written by those actions. Every group or marker
 * started here is closed in reverse order before returning.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

/**
 * Content of one receipts list item: a [ReceiptRow] for the receipt at the given index,
 * with its callbacks remembered per receipt.
 */
class ReceiptItemContent(
    private val items: List<*>,
    private val kid: Athlete?,
    private val kids: List<Athlete>,
    private val viewModel: ClientViewModel,
    private val state: State<*>,
    private val qrFor: MutableState<ReceiptItem?>,
    private val disputeFor: MutableState<ReceiptItem?>,
    private val paidWait: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller's changed bits say nothing about scope, ask the composer and record 4 if
        // it changed or 2 if not; index gets 32 or 16 the same way.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs the body unless the masked dirty bits equal 146, for example 2 and 16 with bit 128
        // set; otherwise the composer skips to the group end.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Fails with a cast error if the list holds anything but ReceiptItem.
            val receipt = items[index] as ReceiptItem
            composer.startReplaceGroup(1511495781)
            sourceInformation(
                composer,
                "CN(receipt)*156@7082L122,159@7233L159,167@7784L19,149@6685L1195:ClientReceiptsScreen.kt#2n7xg1"
            )
            val athleteId = receipt.athleteId
            // A receipt with no athleteId never counts as disputed; otherwise the current
            // ReceiptsState requests are searched by athlete and period.
            val disputed = athleteId != null &&
                disputeOf(
                    (state.value as ReceiptsState).requests,
                    athleteId,
                    receipt.period
                ) != null
            // True only when no single kid is selected and there are at least two, e.g. kid null
            // with two kids gives true, while a chosen kid gives false.
            val many = kid == null && kids.size > 1

            sourceInformationMarkerStart(composer, 1849890550, "CC(remember):ClientReceiptsScreen.kt#9igjgp")
            // The opener is rebuilt only when the viewModel or receipt instance changes, so
            // ReceiptRow gets the same lambda on plain recompositions.
            val openChanged = composer.changedInstance(viewModel) or composer.changedInstance(receipt)
            var rememberedOpen = composer.rememberedValue()
            if (openChanged || rememberedOpen === Composer.Empty) {
                rememberedOpen = ReceiptFileOpener(viewModel, receipt)
                composer.updateRememberedValue(rememberedOpen)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = rememberedOpen as (String) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1849895419, "CC(remember):ClientReceiptsScreen.kt#9igjgp")
            // Same keys as the opener, checked in the other order.
            val qrChanged = composer.changedInstance(receipt) or composer.changedInstance(viewModel)
            var rememberedQr = composer.rememberedValue()
            if (qrChanged || rememberedQr === Composer.Empty) {
                rememberedQr = QrPaymentAction(receipt, qrFor, viewModel)
                composer.updateRememberedValue(rememberedQr)
            }
            @Suppress("UNCHECKED_CAST")
            val onQr = rememberedQr as () -> Unit
            sourceInformationMarkerEnd(composer)

            // A dispute can only be raised for an unpaid receipt of a known athlete.
            val onDispute: (() -> Unit)?
            if (athleteId != null && receipt.paidIn == null) {
                // Each branch opens its own group, so the remembered dispute action is discarded
                // when the receipt becomes paid or loses its athlete.
                composer.startReplaceGroup(1512660078)
                sourceInformation(composer, "166@7718L24")
                sourceInformationMarkerStart(composer, 1849910804, "CC(remember):ClientReceiptsScreen.kt#9igjgp")
                // Keyed on receipt alone; a new disputeFor state object does not rebuild the
                // action.
                val disputeChanged = composer.changedInstance(receipt)
                var rememberedDispute = composer.rememberedValue()
                if (disputeChanged || rememberedDispute === Composer.Empty) {
                    rememberedDispute = DisputeAction(receipt, disputeFor)
                    composer.updateRememberedValue(rememberedDispute)
                }
                @Suppress("UNCHECKED_CAST")
                onDispute = rememberedDispute as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            } else {
                // An empty group for the other branch keeps the slot layout the same whichever
                // branch runs.
                composer.startReplaceGroup(1512690209)
                composer.endReplaceGroup()
                onDispute = null
            }

            sourceInformationMarkerStart(composer, 1849912911, "CC(remember):ClientReceiptsScreen.kt#9igjgp")
            // Created once for this slot and never rebuilt, since it has no keys.
            var rememberedPaidWait = composer.rememberedValue()
            if (rememberedPaidWait === Composer.Empty) {
                rememberedPaidWait = PaidWaitAction(paidWait)
                composer.updateRememberedValue(rememberedPaidWait)
            }
            @Suppress("UNCHECKED_CAST")
            val onPaidWait = rememberedPaidWait as () -> Unit
            sourceInformationMarkerEnd(composer)

            ReceiptRow(
                receipt = receipt,
                disputed = disputed,
                multipleKids = many,
                onOpen = onOpen,
                onQr = onQr,
                onDispute = onDispute,
                onPaidWait = onPaidWait,
                isClientExpelled = heldAfterExpel(receipt, kids),
                composer = composer,
                changed = 0x180000 or ReceiptItem.`$stable`,
                param = 0
            )
            // Closes the group opened before the receipt was read.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
