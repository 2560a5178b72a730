/*
 * A SearchHit function that ignores its argument and always returns null.
 */
package ru.pelvovan.app.ui.search

import ru.pelvovan.app.data.remote.SearchHit

object HitNoKey : kotlin.jvm.functions.Function1<SearchHit, Nothing?> {
    
    override fun invoke(p1: SearchHit): Nothing? {
        return null
    }
}
