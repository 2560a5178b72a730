package ru.pelvovan.app.ui.admin.sections

/**
 * Одна отметка в разметке текста: границы маркера ([start]..[end]),
 * границы содержимого ([innerStart]..[innerEnd]), набор битов [stars]
 * и глубина вложенности [depth].
 */
private data class MarkSpan(
    val start: Int,
    val innerStart: Int,
    val innerEnd: Int,
    val end: Int,
    val stars: Int,
    val depth: Int,
) {
    /**
     * True if any bit of the mask is set, so a multi-bit mask needs only one.
     */
    fun has(bit: Int): Boolean = (stars and bit) != 0

    /**
     * Both bounds are inclusive: a range equal to start..end counts as covered.
     */
    fun covers(s: Int, e: Int): Boolean = start <= s && e <= end
}
