/*
 * Maps an index to a key by passing both the index and data[index] to keySelector.
 */
package ru.pelvovan.app.ui.admin.sections

private class NewsEditorItemsIndexedKeyLookup(
    private val keySelector: (Int, DraftImage) -> Any,
    private val data: List<DraftImage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keySelector(index, data[index])
}
