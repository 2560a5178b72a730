package ru.pelvovan.app.ui.client

import ru.pelvovan.app.saveMedia

/** Сохранение файла */
private class ClientViewModelSaveShot(
    private val bytes: ByteArray,
    private val fileId: String,
    private val mime: String,
) {
    /**
     * The file name is built from fileId and mime, and the same mime is passed on.
     */
    operator fun invoke() = saveMedia(bytes, mediaFileName(fileId, mime), mime)
}
