/*
 * A String function that ignores its argument and always returns null.
 */
package ru.pelvovan.app.ui.search

object RecentNoKey : kotlin.jvm.functions.Function1<String, Nothing?> {
    
    override fun invoke(p1: String): Nothing? {
        return null
    }
}
