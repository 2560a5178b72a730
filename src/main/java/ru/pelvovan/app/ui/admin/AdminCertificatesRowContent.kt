/*
 * Draws one row of a lazy list of decided certificates, reading it by index from the list given at
 * construction, so the index must be in range for that list. A status dot, the who text, the kind
 * and the result share one horizontal line, and the result reuses the dot's color.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock

/** Lazy list item content for one decided certificate row: status dot, who, kind and result. */
class AdminCertificatesRowContent(private val items: List<DecidedRow>) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		val row = items[index]
		Row(
			modifier = Modifier.fillMaxWidth().poolBlock(),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Rows with ok true get Ink and all others Magenta700; the result text below reuses
			// this value, so dot and result always match.
			val dotColor = if (row.ok) Ink else Magenta700
			Box(Modifier.size(9.dp).clip(CircleShape).background(dotColor))
			Spacer(Modifier.width(11.dp))
			Text(text = row.who, color = Ink, fontSize = 15.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
			// Only this text has weight(1f), so Row measures it after its siblings and gives it
			// the leftover width; when space runs short, the kind is ellipsized first.
			Text(
				text = " · ${row.kind}",
				color = Neutral700,
				fontSize = 15.sp,
				lineHeight = 20.sp,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
				modifier = Modifier.weight(1f),
			)
			Spacer(Modifier.width(8.dp))
			Text(text = row.result, color = dotColor, fontSize = 13.sp, lineHeight = 17.sp, fontWeight = FontWeight.SemiBold)
		}
	}
}
