/*
 * Removes the first two and last two characters of every NEWS_BOLD match from the text. It yields
 * the plain text, a bold flag for each plain character, and a map from each source index to its
 * plain index; pairs keeps the match ranges in source positions.
 */
package ru.pelvovan.app.ui.admin.sections

internal class BoldRender(text: String) {
    val pairs: List<IntRange>
    val plainIndex: IntArray
    val plain: String
    val bold: BooleanArray

    init {
        pairs = NEWS_BOLD.findAll(text).map { it.range }.toList()
        // The two characters at each end of a match are markup; everything between them is bold.
        val marker = BooleanArray(text.length)
        val body = BooleanArray(text.length)
        for (r in pairs) {
            marker[r.first] = true
            marker[r.first + 1] = true
            marker[r.last - 1] = true
            marker[r.last] = true
            for (i in r.first + 2..r.last - 2) body[i] = true
        }
        val sb = StringBuilder()
        val boldFlags = ArrayList<Boolean>()
        plainIndex = IntArray(text.length)
        for (i in text.indices) {
            if (marker[i]) {
                // Markup characters have no plain position, so they map to -1. For example, a
                // match over 1..5 in a six-character text gives plainIndex [0,-1,-1,1,-1,-1] and
                // bold [false,true].
                plainIndex[i] = -1
            } else {
                plainIndex[i] = sb.length
                sb.append(text[i])
                boldFlags.add(body[i])
            }
        }
        plain = sb.toString()
        bold = boldFlags.toBooleanArray()
    }
}
