/*
 * Pairs a picked file with an optional id, null by default.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.PickedFile

data class MediaJobItem(val file: PickedFile, val id: String? = null)
