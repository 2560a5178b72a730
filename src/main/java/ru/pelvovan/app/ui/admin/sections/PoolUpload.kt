package ru.pelvovan.app.ui.admin.sections

/**
 * Загруженный файл для слота настроек пула.
 *
 * @property request номер запроса загрузки.
 * @property id идентификатор загруженного файла на сервере.
 * @property slot слот, к которому относится файл.
 */
data class PoolUpload(
    val request: Int,
    val id: String,
    val slot: String,
)
