package ru.pelvovan.app.ui.admin

/** Maps a lazy list index to the key of the row at that index. */
class AdminCertificatesKey(private val key: (DecidedRow) -> Any, private val items: List<DecidedRow>) : Function1<Int, Any> {
	/**
	 * Keys must be unique across items; Compose lazy lists reject duplicate keys.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
