package ru.pelvovan.app.core.design

/**
 * Просматриваемый файл. Пока идёт загрузка, [bytes] может быть null.
 * equals/hashCode сравнивают [bytes] по содержимому; [title] и [mime] в сравнении не участвуют.
 */
data class ViewedFile(
    val id: String,
    val title: String,
    val loading: Boolean = true,
    val bytes: ByteArray? = null,
    val mime: String = "application/octet-stream",
) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is ViewedFile && id == other.id && loading == other.loading &&
                bytes.contentEquals(other.bytes))

    /**
     * loading is left out of the hash, and objects equal under equals still hash alike. Two null
     * byte arrays compare equal.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + (bytes?.contentHashCode() ?: 0)
}
