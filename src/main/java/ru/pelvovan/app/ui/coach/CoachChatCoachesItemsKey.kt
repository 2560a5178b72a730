/*
 * Gives the key for an index by passing items[index] to key.
 */
package ru.pelvovan.app.ui.coach

/** items.key callback. */
class CoachChatCoachesItemsKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
