/*
 * Passes each query string unchanged to find on the held SaunaViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

internal class FindAction(
    private val receiver: SaunaViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.find(query)
    }
}
