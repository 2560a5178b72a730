/*
 * Holds fixed composable lambdas used as lazy-list item content for the guardians section: one
 * notice for when the second guardian's data fails to load, and one hint about who may invite.
 * Both render the same Text styling, so any style change must be made in both. Because they are
 * object vals, each lambda is built once and reused.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

@Suppress("ktlint:standard:class-naming", "ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsClientGuardiansKt {
    // Notice shown when the second guardian's data failed to load.
    internal val guardianLoadFailedItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Сведения о втором родителе не загрузились. Потяните вниз на «Главном», чтобы обновить.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }

    // Hint on who is allowed to invite the second guardian.
    internal val guardianInviteHintItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Пригласить второго родителя может тот, кто записывал ребёнка.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }
}
