package ru.pelvovan.app.ui.admin

/** Maps a lazy list index to the content type of the row at that index. */
class AdminCertificatesContentType(private val contentType: (DecidedRow) -> Any?, private val items: List<DecidedRow>) : Function1<Int, Any?> {
	/**
	 * Rows with equal content types may reuse each other's compositions; null is allowed.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
