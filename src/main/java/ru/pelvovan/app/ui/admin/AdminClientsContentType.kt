/*
 * Maps a list index to the content type of the item at that index.
 */
package ru.pelvovan.app.ui.admin

class AdminClientsContentType(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>,

) : Function1<Int, Any?> {

    override fun invoke(index: Int) = contentType.invoke(items[index])

}
