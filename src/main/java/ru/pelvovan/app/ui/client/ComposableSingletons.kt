/*
 * Holds fixed composable lambdas for static list items: an explanatory note, three section headers
 * and vertical spacers. Each one is a LazyItemScope extension, so it can be passed straight in as
 * item content of a lazy list. None of them takes parameters or reads state, so each val keeps one
 * instance for reuse. All text items share the horizontal PoolScreenPadding, which keeps them
 * aligned.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

// Shared item content for the lazy list of the client documents screen.
internal object ComposableSingletonsClientDocumentsScreenKt {
    /**
     * Unlike the headers, this note adds 6 dp above and below on top of the horizontal padding.
     */
    internal val formIsContractNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Анкета — часть договора: по ней администратор оформляет допуск и знает, кому звонить.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }
    /**
     * This is the only header with a kicker and no explanatory line beneath it.
     */
    internal val sentCertificatesHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionKicker("Отправленные справки")
        }
    }
    /**
     * A 28 dp gap, well above the 10 dp spacer in spacerBeforeContractFields.
     */
    internal val spacerBeforePapers: @Composable LazyItemScope.() -> Unit = {
        Spacer(androidx.compose.ui.Modifier.height(28.dp))
    }
    /**
     * At 10 dp this is the smallest gap here.
     */
    internal val spacerBeforeContractFields: @Composable LazyItemScope.() -> Unit = {
        Spacer(androidx.compose.ui.Modifier.height(10.dp))
    }
    /**
     * The kicker and the note both take their inset from the Column's padding, since neither has
     * its own modifier.
     */
    internal val contractFieldsHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionKicker(text = "Для договора")
            // 13.5 sp on an 18 sp line height matches formIsContractNote and formFieldsHeader, so
            // change all three together.
            Text(
                text = "Эти поля в анкету не печатаются, но без них бассейн не оформит договор.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    /**
     * This follows the same layout as contractFieldsHeader and differs only in its two strings.
     */
    internal val formFieldsHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionKicker(text = "Для анкеты")
            // This note says the paper-form fields are optional and may be left empty.
            Text(
                text = "Графы бумажного бланка. Необязательные: чего нет — оставьте пустым.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    /**
     * Same 28 dp as spacerBeforePapers; changing only one makes those two gaps differ.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(androidx.compose.ui.Modifier.height(28.dp))
    }
}
