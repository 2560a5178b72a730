package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete

/**
 * Секция «Приложить справку»: справка прикладывается к карточке уже заведённого
 * ребёнка — остаётся выбрать тип и файл.
 */
@Composable
fun ClientCertSection(
    viewModel: ClientViewModel,
    onBack: () -> Unit,
) {
    // Collection follows the lifecycle, so updates stop while the screen is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Диалог загрузки справки: сведения о ребёнке уже заполнены, остались тип +
    // файл. Для одного ребёнка открываем сразу, для нескольких — выбираем.
    var certFor by remember { mutableStateOf<Athlete?>(null) }
    // Тип, выбранный кнопкой: запоминаем, чтобы при выборе ребёнка диалог
    // открылся сразу на нужном типе, а не сбрасывался на энтеробиоз.
    var selectedKind by remember { mutableStateOf(CertKind.ENTEROBIASIS) }
    // тип, по которому идёт выбор ребёнка (несколько детей).
    var childKind by remember { mutableStateOf<CertKind?>(null) }
    // после отправленной справки закрываем диалог и отмечаем отправку как увиденную
    LaunchedEffect(state.fileSent) {
        // The effect also runs on first composition and whenever the key changes back, so this
        // check keeps it from closing the dialog when nothing was sent.
        if (state.fileSent) {
            certFor = null
            viewModel.sendingSeen()
        }
    }

    // True only while the list is still loading and empty. The empty-state text is reserved for a
    // finished load with no children, and the panel stays visible but disabled meanwhile.
    val noAthletes = state.athletes.isEmpty() && state.loading
    Column(
        modifier = Modifier
            .fillMaxSize()
            // боковой отступ — из поэкранной сетки
            .padding(horizontal = PoolScreenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Шапка с кнопкой «Назад» и заголовком
        ScreenHeader("Приложить справку", onBack = onBack)
        // An empty list while loading falls through to the else branch, so the disabled panel
        // shows instead of the "no children" message.
        if (state.athletes.isEmpty() && !noAthletes) {
            Text(
                "Справку прикладывают к карточке ребёнка, а детей в кабинете пока нет. " +
                        "Запишите ребёнка в группу — и справка станет нужна.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(vertical = 16.dp),
            )
        } else {
            // общий блок [CertAttachPanel]: выбор типа справки открывает диалог
            // загрузки. Ребёнок выбирается доп. диалогом [CertChildPickDialog]
            // только если детей несколько.
            val athletes = state.athletes
            CertAttachPanel(
                athletes = athletes,
                onPick = { kind ->
                    val only = state.athletes.singleOrNull()
                    if (only != null) {
                        // The upload dialog reads initialKind from selectedKind, so the kind is
                        // stored together with the child.
                        selectedKind = kind
                        certFor = only
                    } else {
                        // Setting childKind opens CertChildPickDialog. It stores the kind into
                        // selectedKind before opening the upload dialog.
                        childKind = kind
                    }
                },
                fileSent = false,
                enabled = !noAthletes,
                compact = false,
            )

            // диалог загрузки — сведения заполнены, остались тип + файл
            certFor?.let { athlete ->
                CertificateDialog(
                    kind = selectedKind,
                    athleteName = athlete.fullName,
                    busy = state.sendingFile,
                    estimate = state.certEstimate,
                    sent = state.infoOf(athlete).certificates,
                    onEstimate = { from, months ->
                        viewModel.estimateCertificate(athlete.id, from, months)
                    },
                    onSend = { k, from, months, time, file ->
                        viewModel.uploadCertificateFile(athlete, k, from, months, file, time)
                    },
                    onClose = {
                        certFor = null
                        viewModel.clearEstimate()
                    },
                )
            }

            // выбор ребёнка (только при нескольких)
            childKind?.let { kind ->
                CertChildPickDialog(
                    kind = kind,
                    athletes = state.athletes,
                    onPick = { child ->
                        selectedKind = kind
                        certFor = child // тип запомнен в selectedKind — диалог откроется с ним
                        childKind = null
                    },
                    onDismiss = { childKind = null },
                )
            }
        }
    }
}
