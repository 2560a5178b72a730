package ru.pelvovan.app.data.remote

/**
 * Сравнение версий вида `MAJOR.MINOR.PATCH`.
 *
 * Из каждой части берётся только ведущий числовой префикс; часть без цифр в начале даёт 0,
 * недостающие части тоже считаются нулями.
 */
fun isNewer(published: String, installed: String): Boolean {
    val p = versionParts(published)
    val i = versionParts(installed)
    val size = maxOf(p.size, i.size)
    for (idx in 0 until size) {
        val pp = p.getOrElse(idx) { 0 }
        val ii = i.getOrElse(idx) { 0 }
        // The first differing part decides: "1.10" beats "1.9" because 10 > 9.
        if (pp != ii) return pp > ii
    }
    // All parts are equal, so "1.2" against "1.2.0" is not newer.
    return false
}

private fun versionParts(value: String): List<Int> =
    value.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
