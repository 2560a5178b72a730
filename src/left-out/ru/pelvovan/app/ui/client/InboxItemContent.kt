/*
 * Draws each inbox entry as an InboxRow whose buttons either call ClientViewModel directly or
 * write into MutableState holders owned by the caller. The call reads the item at an index, picks
 * the default button style from urgency, then branches on the kind. Many actions only store a
 * value, such as a certificate kind, an invoice, an occurrence or a message prefill, so the owner
 * of each state decides what opens next. guardianState is read while composing, so guardian rows
 * change once the loaded request list changes.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.data.remote.GuardianAccessRequest

/**
 * Item content for the inbox list of [ClientHomeScreen]: renders one [InboxRow] per [InboxItem]
 * and picks the row's action by [InboxKind].
 */
internal class InboxItemContent(
    private val items: List<InboxItem>,
    private val viewModel: ClientViewModel,
    private val certKindState: MutableState<LearnerCertificateKind?>,
    private val certForState: MutableState<LearnerCertificate?>,
    private val qrForState: MutableState<LearnerInvoice?>,
    private val paidWaitState: MutableState<LearnerInvoice?>,
    private val disputeForState: MutableState<LearnerInvoice?>,
    private val slotsForState: MutableState<SessionOccurrence?>,
    private val askPrefillState: MutableState<String?>,
    private val rateForState: MutableState<SessionOccurrence?>,
    private val guardianState: State<List<GuardianAccessRequest>>,
) {
    /**
     * Renders the row for items[idx]; the operator form lets an instance stand in for the lazy
     * list's per-item content lambda.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
            // idx must lie within this same items list, or the lookup throws, so the list counted
            // by the lazy list must be the one passed here.
            val item = items[idx]
            // Sets the default button style only: urgent items get Primary, others Secondary,
            // while the QR, dispute, restore and policy buttons below fix their own variant.
            val btn = if (item.urgent) PoolButtonVariant.Primary else PoolButtonVariant.Secondary
            when (item.kind) {
                // item.record is passed as the target and the source is left null, so the transfer
                // opens with nothing preselected.
                InboxKind.Returned -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                    action = {
                        // Ручное назначение: исходной записи нет.
                        PoolButton(
                            "Подобрать занятие",
                            { viewModel.openTransfer(item.record, fromRecord = null) },
                            btn,
                            Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                        )
                    },
                )
                // These kinds are informational: no action slot is passed, so the row has no
                // button.
                InboxKind.Substitute, InboxKind.Transfer -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                )
                // Tapping only stores item.certKind; whatever reads certKindState reacts to the
                // new value.
                InboxKind.CertMissing, InboxKind.CertSoon -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                    action = {
                        // Обновить справку.
                        PoolButton(item.cta, { certKindState.value = item.certKind }, btn, Modifier.fillMaxWidth().heightIn(min = minTouchTarget))
                    },
                )
                // The first button dereferences item.invoice only when tapped, so a Receipt item
                // without an invoice renders but throws on click; the flags below add further
                // controls under it.
                InboxKind.Receipt -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                    action = {
                        PoolButton("К счёту", { viewModel.openInvoice(item.invoice!!) }, btn,
                            Modifier.fillMaxWidth().heightIn(min = minTouchTarget))
                        //- Счёт ещё не оплачен — QR и «я оплатил».
                        if (item.showPayQr) {
                            // Always drawn in the Brand variant whatever the urgency, and it hands
                            // the invoice to whatever reads qrForState.
                            PoolButton(
                                "Пришлю QR по СБП — оплатил",
                                { qrForState.value = item.invoice!! },
                                PoolButtonVariant.Brand,
                                Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                            )
                        }
                        //- Ученик отметил оплату — ждём подтверждения.
                        if (item.showPayWaiting) {
                            // A plain status caption with no action, spaced from the buttons above
                            // by the theme's small spacing.
                            Text(
                                "Ожидаем подтверждения",
                                modifier = Modifier.padding(top = PoolTheme.spacing.sm),
                                style = PoolTheme.typography.caption,
                                color = PoolTheme.colors.textSecondary,
                            )
                        }
                        //- Счёт от юр. лица — оплата через чат.
                        if (item.showStepOut) {
                            // The chat is picked by the invoice's orgId, so this flag needs
                            // item.invoice to be set.
                            PoolButton(
                                "Счёт от юр. лица — оплатить через чат",
                                { viewModel.openStepOutChat(item.invoice!!.orgId) },
                                btn,
                                Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                            )
                        }
                        //- «Так невозможно» — открывает диспут по счёту.
                        if (item.showDisputeNoQr && item.invoice!!.shouldShowPayQr) {
                            // The && short-circuits, so item.invoice is dereferenced only when
                            // showDisputeNoQr is true, and the button also needs the invoice to
                            // still want a pay QR.
                            PoolButton(
                                "Так невозможно",
                                { disputeForState.value = item.invoice!! },
                                PoolButtonVariant.Secondary,
                                Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                            )
                        }
                    },
                )
                // Makeup is the only kind here drawn with highlighted = true.
                InboxKind.Makeup -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                    highlighted = true,
                    action = {
                        //- «Выбрать слот» открывает выбор слота для отработки.
                        PoolButton(
                            "Выбрать слот",
                            { slotsForState.value = item.occurrence },
                            btn,
                            Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                        )
                        //- «Попросить восстановление» открывает сообщения с предзаполненной причиной.
                        if (item.occurrence != null) {
                            // The slot button above runs even when item.occurrence is null and
                            // stores null, but this one appears only when an occurrence exists.
                            PoolButton(
                                "Попросить восстановление",
                                {
                                    // The prefill is a fixed text that carries none of the
                                    // occurrence's data, unlike the Recalc prefill below.
                                    askPrefillState.value = "Пропуск с ₥ — попросить восстановление"
                                    // Both writes happen in one click, so the Messages tab is
                                    // selected with the prefill already stored.
                                    viewModel.selectTab(ClientTab.Messages.key)
                                },
                                PoolButtonVariant.Secondary,
                                Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                            )
                        }
                    },
                )
                InboxKind.Recalc -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                    action = {
                        //- «Уточнить политику» prefills a policy question for the messages thread.
                        PoolButton(
                            "Уточнить политику",
                            {
                                // Builds the question from the occurrence's fields, e.g. id 42,
                                // its date, price 1500 and its tariff give "По пропуску № 42 от …
                                // на сумму 1500 — вопрос по политике «…»". Unlike Makeup it does
                                // not switch tabs, and a null occurrence throws only on tap.
                                askPrefillState.value =
                                    "По пропуску № ${item.occurrence!!.id} от ${item.occurrence!!.date} на сумму ${item.occurrence!!.price} — вопрос по политике «${item.occurrence!!.tariff}»"
                            },
                            PoolButtonVariant.Secondary,
                            Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                        )
                    },
                )
                // Stores the occurrence, which may be null, for whatever reads rateForState.
                InboxKind.Review -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                    action = {
                        PoolButton("Оставить отзыв", { rateForState.value = item.occurrence }, btn,
                            Modifier.fillMaxWidth().heightIn(min = minTouchTarget))
                    },
                )
                // item.record holds the request id; firstOrNull takes the first match, and while
                // no loaded request matches, the row shows no button.
                InboxKind.GuardianRequest -> InboxRow(
                    item.status, item.title, item.body, item.quote,
                    action = {
                        // Запрос на привязку родителя: ищем загруженный запрос по id из `item.record`.
                        val req = guardianState.value.firstOrNull { it.id == item.record }
                        if (req != null) {
                            // Assigning guardianStep on the view model is the only effect of the
                            // tap.
                            PoolButton("Открыть запрос", { viewModel.guardianStep = req }, btn,
                                Modifier.fillMaxWidth().heightIn(min = minTouchTarget))
                        }
                    },
                )
            }
    }
}
