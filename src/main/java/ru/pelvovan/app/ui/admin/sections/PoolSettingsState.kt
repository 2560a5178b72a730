package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.data.remote.BlogRubricsResponse
import ru.pelvovan.app.data.remote.PoolArticle
import ru.pelvovan.app.data.remote.PoolArticlesResponse
import ru.pelvovan.app.data.remote.PoolClosurePreview
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.data.remote.PoolClosuresResponse
import ru.pelvovan.app.data.remote.PoolCoachesResponse
import ru.pelvovan.app.data.remote.PoolPricesResponse
import ru.pelvovan.app.data.remote.PoolSettingsResponse

/**
 * Immutable state of the admin settings screen. Each section keeps its own result and its own
 * failure text, so one failed request leaves the others shown. preview is paired with previewFor,
 * the closure request it was built for. saveError hides error only while uploadSlot is set and no
 * upload is running. During an upload, or with no slot, it returns error unchanged.
 */
data class PoolSettingsState(
    /** Идёт загрузка настроек. */
    val loading: Boolean = false,
    val loaded: PoolSettingsResponse? = null,
    val failed: String? = null,
    val prices: PoolPricesResponse? = null,
    val pricesFailed: String? = null,
    val coaches: PoolCoachesResponse? = null,
    val coachesFailed: String? = null,
    val closures: PoolClosuresResponse? = null,
    val closuresFailed: String? = null,
    val articles: PoolArticlesResponse? = null,
    val articlesFailed: String? = null,
    val rubrics: BlogRubricsResponse? = null,
    val rubricsFailed: String? = null,
    val article: PoolArticle? = null,
    val articleFailed: String? = null,
    val preview: PoolClosurePreview? = null,
    val previewFor: PoolClosureRequest? = null,
    val previewError: String? = null,
    /** Идёт предпросмотр закрытия. */
    val previewing: Boolean = false,
    val saving: Boolean = false,
    /** Идёт загрузка фото. */
    val uploading: Boolean = false,
    /** Слот, в который грузится фото. */
    val uploadSlot: String? = null,
    val uploaded: PoolUpload? = null,
    /** Итог сохранения статьи. */
    val articleDone: PoolArticleDone? = null,
    val directionDone: PoolDirectionDone? = null,
    /** Завершённые загрузки, `ключ → путь`. */
    val media: Map<String, String> = emptyMap(),
    /** Миниатюры загруженных фото, `поле → bitmap`. */
    val thumbs: Map<String, ImageBitmap> = emptyMap(),
    /** Поля, чьи миниатюры не удалось скачать. */
    val thumbsFailed: Set<String> = emptySet(),
    val error: String? = null,
    val message: String? = null,
    /** Запрошенная страница настроек. */
    val wanted: SettingsPage? = null,
) {
    /** Ошибка сохранения; пустая, если ошибка осталась за слотом загрузки. */
    val saveError: String? get() = if (uploadSlot != null && !uploading) null else error
}
