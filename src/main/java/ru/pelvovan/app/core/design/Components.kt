/*
 * Shared Compose building blocks for screens: a rounded bordered block modifier and a card built
 * on it, loading, empty and error placeholders, a pull-to-refresh container that also reloads when
 * the screen resumes, certificate status chips with matching admission-issue text, and a consent
 * checkbox with legal links. Certificate dates are plain strings compared lexicographically, which
 * orders them correctly only in zero-padded year-month-day form, the form addDays writes. CertChip
 * and admissionIssue read the same required, cleared and validity inputs but check them in
 * different orders. Chip maps palette colors to a RowStatus and hands the rendering to Tag.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_check_circle
import ru.pelvovan.app.resources.ic_megaphone

/**
 * Both links are opened through openUrl by PoolLegalLinks.
 */
const val POOL_POLICY_URL = "https://pool-club.example/privacy/"
const val POOL_CONSENT_URL = "https://pool-club.example/privacy/consent/"

/**
 * Modifier order matters here. The outer padding comes first so the gap sits outside the fill. The
 * clip comes before the background so the fill follows the rounded corners. The clickable comes
 * before the inner 14/12 dp padding so the whole block, padding included, is tappable. With the
 * default gap of 5 dp, two stacked blocks are 10 dp apart.
 */
fun Modifier.poolBlock(
    fill: Color = PoolCard,
    line: Color = PoolCardLine,
    gap: Dp = 5.dp,
    onClick: (() -> Unit)? = null,
): Modifier = this
    .padding(horizontal = PoolScreenPadding, vertical = gap)
    .clip(RoundedCornerShape(PoolCorner))
    .background(fill)
    .border(1.dp, line, RoundedCornerShape(PoolCorner))
    .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    .padding(horizontal = 14.dp, vertical = 12.dp)

/**
 * Скруглённый блок данных. title — необязательная метка капсом над содержимым.
 */
@Composable
fun PoolCardBox(
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth is applied before poolBlock, so the block's horizontal screen padding is taken
    // out of the full width rather than added to it.
    Column(modifier.fillMaxWidth().poolBlock()) {
        if (title != null) {
            Text(
                title.uppercase(), style = MaterialTheme.typography.labelSmall,
                color = Cyan700, modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        content()
    }
}

/** Чип: цвет сводится к статусу Tag. */
@Composable
fun Chip(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant, modifier: Modifier = Modifier) {
    // Colors are matched by equality, so only these exact palette constants select Wait, Crit or
    // Info. Any other color falls through to Ok.
    val status = when (color) {
        Cyan, Cyan700, Cyan600 -> RowStatus.Wait
        Magenta, Magenta700, Magenta600 -> RowStatus.Crit
        Neutral600, Neutral700 -> RowStatus.Info
        else -> RowStatus.Ok
    }
    Tag(text, status, modifier)
}

@Composable
fun Loading() {
    // The box fills all available space so the spinner is centered on the whole area, not just on
    // its own size.
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        CircularProgressIndicator(color = Cyan, trackColor = Neutral200)
    }
}

@Composable
fun EmptyState(
    title: String,
    text: String? = null,
    icon: DrawableResource = Res.drawable.ic_check_circle,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null content description marks the icon as decorative for accessibility.
        Icon(painterResource(icon), null, Modifier.size(44.dp), tint = Cyan700)
        Spacer(Modifier.height(12.dp))
        Text(
            title, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, lineHeight = 24.sp,
        )
        // The spacer is added only together with the optional text, so nothing leaves a gap below
        // the title when the text is absent.
        if (text != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text, color = Neutral700, fontSize = 14.sp,
                textAlign = TextAlign.Center, lineHeight = 20.sp,
            )
        }
    }
}

@Composable
fun ErrorState(
    title: String,
    text: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Same layout as EmptyState, but with a fixed megaphone icon and a magenta tint.
        Icon(painterResource(Res.drawable.ic_megaphone), null, Modifier.size(44.dp), tint = Magenta700)
        Spacer(Modifier.height(12.dp))
        Text(
            title, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, lineHeight = 24.sp,
        )
        if (text != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text, color = Neutral700, fontSize = 14.sp,
                textAlign = TextAlign.Center, lineHeight = 20.sp,
            )
        }
        // The retry button is shown only when a callback is supplied; its label is fixed.
        if (onRetry != null) {
            Spacer(Modifier.height(14.dp))
            PoolButton("Повторить", onRetry, variant = PoolButtonVariant.Secondary)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoolRefreshBox(
    refreshing: Boolean, onRefresh: () -> Unit,
    modifier: Modifier = Modifier, content: @Composable () -> Unit,
) {
    // The same onRefresh also runs on every return to the screen after the first resume, not only
    // on a pull.
    RefreshOnReturn(onRefresh)
    val state = rememberPullToRefreshState()
    // The spinner stays visible while refreshing is true, so the caller must reset it once loading
    // ends. The indicator reuses the remembered pull state so it tracks the drag distance.
    PullToRefreshBox(
        refreshing, onRefresh, modifier.fillMaxSize(), state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state, refreshing, Modifier.align(Alignment.TopCenter),
                containerColor = Paper, color = Cyan,
            )
        },
    ) { content() }
}

/** Тянет данные при возврате экрана в фокус; первый ON_RESUME пропускается. */
@Composable
fun RefreshOnReturn(onRefresh: () -> Unit) {
    // Kept with rememberSaveable, so the flag survives screen recreation. After a configuration
    // change, the recreated screen's first resume therefore already triggers a refresh.
    val pending = rememberSaveable { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The first resume only arms the flag; every later resume calls onRefresh.
        if (pending.value) onRefresh() else pending.value = true
    }
}

/** Статус справок: энтеробиоз до даты / нет справки / справка о здоровье.
 * Тап по проблемному статусу вызывает onAddCert. */
@Composable
fun CertChip(
    validTo: String?,
    today: String,
    onAddCert: (() -> Unit)? = null,
    required: Boolean? = null,
    cleared: Boolean? = null,
    healthStatus: String? = null,
) {
    // Branch order decides the chip. When the enterobiasis certificate is not required, the
    // health-certificate state wins. Next comes a missing or expired certificate, then a valid
    // one.
    when {
        // If not required and cleared is null, nothing is drawn.
        required == false -> {
            when (cleared) {
                null -> Unit
                true -> Tag("справка о здоровье принята", RowStatus.Ok)
                false -> Tag(
                    healthIssueText(healthStatus),
                    RowStatus.Crit,
                    modifier = if (onAddCert != null) Modifier.clickable(onClick = onAddCert) else Modifier,
                )
            }
        }
        // cleared == false overrides any date. With cleared null, a missing validTo or one earlier
        // than today counts as no certificate. Only these problem chips get the onAddCert tap.
        cleared == false || (cleared == null && (validTo == null || validTo < today)) -> Tag(
            "нет справки на энтеробиоз", RowStatus.Crit,
            modifier = if (onAddCert != null) Modifier.clickable(onClick = onAddCert) else Modifier,
        )
        // A null validTo can reach this branch only when cleared is true. In the else branch, a
        // date more than 10 days after today gives Ok and anything closer gives Wait. With cleared
        // true, an already-past date also lands there as Wait.
        validTo == null -> Tag("энтеробиоз в порядке", RowStatus.Ok)
        else -> Tag(
            "энтеробиоз до ${formatDate(validTo)}",
            if (validTo > addDays(today, 10)) RowStatus.Ok else RowStatus.Wait,
        )
    }
}

/**
 * Any status other than pending or rejected, null included, reads as no certificate.
 */
fun healthIssueText(healthStatus: String?): String = when (healthStatus) {
    "pending" -> "справка о здоровье на проверке"
    "rejected" -> "справка о здоровье отклонена"
    else -> "нет справки о здоровье"
}

/** Текст проблемы с допуском или null, если её нет. */
fun admissionIssue(
    certValidTo: String?,
    today: String,
    certRequired: Boolean? = null,
    cleared: Boolean? = null,
    healthStatus: String? = null,
): String? = when {
    // cleared == true clears every case first. Unlike CertChip, there is no warning for a date
    // that expires soon; only missing or past dates produce text.
    cleared == true -> null
    cleared == false && certRequired == false -> healthIssueText(healthStatus)
    cleared == false -> "нет справки на энтеробиоз"
    // If not required and not cleared, there is no issue, matching CertChip drawing nothing in
    // this case.
    certRequired == false -> null
    certValidTo == null || certValidTo < today -> "нет справки на энтеробиоз"
    else -> null
}

/**
 * Advances one day per loop pass, so n of zero or less returns the date unchanged. For example,
 * day 30 of month 4 plus 1 becomes day 1 of month 5.
 */
private fun addDays(date: String, n: Int): String {
    // mapNotNull drops non-numeric parts, such as a day with a time suffix, so the size check then
    // returns the input unchanged.
    val p = date.split('-').mapNotNull { it.toIntOrNull() }
    if (p.size != 3) return date
    var y = p[0]
    var m = p[1]
    var d = p[2]
    repeat(n) {
        d += 1
        // The month rolls over before the year check, so day 31 of month 12 plus 1 becomes day 1
        // of month 1 of the next year.
        if (d > daysIn(y, m)) { d = 1; m += 1 }
        if (m > 12) { m = 1; y += 1 }
    }
    // Month and day are zero-padded to two digits so the result compares correctly as a string
    // against padded inputs; the year is written as is.
    return "$y-${if (m < 10) "0$m" else "$m"}-${if (d < 10) "0$d" else "$d"}"
}

/**
 * Uses the Gregorian leap rule: 2000 gives 29, 1900 gives 28, 2024 gives 29.
 */
private fun daysIn(y: Int, m: Int): Int = when (m) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    else -> if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) 29 else 28
}

@Composable
fun PoolLegalLinks(modifier: Modifier = Modifier, start: Dp = 30.dp) {
    // start indents the links. The default of 30 dp matches the 18 dp checkbox plus the 12 dp
    // spacer in PoolConsentCheck.
    Column(modifier.fillMaxWidth().padding(start = start)) {
        // Each link is at least 40 dp tall. The clickable comes before the vertical padding, so
        // the padded area is tappable too.
        listOf(
            "Согласие на обработку персональных данных" to POOL_CONSENT_URL,
            "Политика обработки персональных данных" to POOL_POLICY_URL,
        ).forEach { (title, url) ->
            Text(
                title,
                color = Cyan700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clickable { openUrl(url) }
                    .padding(vertical = 11.dp),
            )
        }
    }
}

/** Чек-согласие: квадрат + заголовок + подпись, тап по строке переключает. */
@Composable
fun PoolConsentCheck(
    checked: Boolean,
    title: String,
    subtitle: String,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    legalLinks: Boolean = true,
) {
    Column(modifier.fillMaxWidth()) {
        // The whole row toggles by passing the negated value. The caller owns checked, so the box
        // changes only when the caller feeds the new value back.
        Row(
            Modifier.fillMaxWidth().clickable { onToggle(!checked) }
                .padding(horizontal = PoolScreenPadding, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val shape = RoundedCornerShape(PoolCornerSmall)
            // A checked box is filled cyan; an unchecked one is only outlined. The clip comes
            // first so both follow the small corner shape.
            Box(
                Modifier.padding(top = 2.dp).size(18.dp).clip(shape)
                    .then(
                        if (checked) Modifier.background(Cyan)
                        else Modifier.border(1.5.dp, Divider, shape),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                if (checked) {
                    // The tick is two strokes in fractions of the box size that share the middle
                    // point, so it scales with the 18 dp box and the strokes join.
                    Canvas(Modifier.fillMaxSize()) {
                        drawLine(
                            Paper,
                            Offset(size.width * 0.24f, size.height * 0.52f),
                            Offset(size.width * 0.44f, size.height * 0.72f),
                            2.dp.toPx(), StrokeCap.Round,
                        )
                        drawLine(
                            Paper,
                            Offset(size.width * 0.44f, size.height * 0.72f),
                            Offset(size.width * 0.76f, size.height * 0.30f),
                            2.dp.toPx(), StrokeCap.Round,
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the remaining width so long titles wrap instead of pushing
            // the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = Ink, fontSize = 14.5.sp, lineHeight = 20.sp)
                Text(
                    subtitle, color = Neutral700, fontSize = 13.sp,
                    lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        if (legalLinks) {
            // The screen padding plus 30 dp lines the links up under the title text, past the box
            // and spacer.
            PoolLegalLinks(
                Modifier.padding(end = PoolScreenPadding, bottom = 4.dp),
                PoolScreenPadding + 30.dp,
            )
        }
    }
}
