/*
 * Renders the hit at index i as a HitRow whose click passes that same hit to pick; scope is never
 * read.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.pelvovan.app.data.remote.SearchHit

class HitItemContent(
    val items: kotlin.collections.List<SearchHit>,
    val pick: kotlin.jvm.functions.Function1<SearchHit, Unit>
) {
    
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val hit = items.get(i)
        // The click lambda captures hit itself, not the index.
        HitRow(hit, {
            pick(hit)
        })
    }
}
