/*
 * Wraps the Ktor client held by ApiService in suspend extension functions for the pool-settings
 * and blog endpoints. Each call builds a relative path, optionally sets a request body, and
 * decodes the response with body(), whose target type comes from the function's declared return
 * type. Save calls wrap a form in a matching body class, while CRUD calls send the caller's
 * request object as given. No state is kept here beyond the shared client, and nothing here makes
 * the calls depend on each other's order.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// ============================================================
// PoolSettingsApi.kt — вызовы /pool-settings и блога бассейна.
// ============================================================

const val POOL_MEDIA_MAX = 10

/** Допустимые MIME для медиа публикации. */
val POOL_MEDIA_MIMES = setOf("image/jpeg", "image/png", "video/mp4", "video/quicktime")

/**
 * The limits in this file are declarations only, and none of the calls below checks a request
 * against them.
 */
const val POOL_ARTICLE_IMAGES_MAX = 30

const val POOL_ARTICLE_BLOCKS_MAX = 200

// --- Вызовы (extension к ApiService).

suspend fun ApiService.poolSettings(): PoolSettingsResponse = client.get("pool-settings").body()

/**
 * The four section savers share one pattern: PUT to pool-settings/<section key>, with the form
 * wrapped in its own body class and a PoolOk reply.
 */
suspend fun ApiService.savePoolInfo(value: PoolInfoForm): PoolOk =
    client.put("pool-settings/pool_info") { setBody(PoolInfoBody(value)) }.body()

suspend fun ApiService.savePoolTimeline(value: PoolTimelineForm): PoolOk =
    client.put("pool-settings/pool_timeline") { setBody(PoolTimelineBody(value)) }.body()

suspend fun ApiService.savePoolChecklist(value: PoolChecklistForm): PoolOk =
    client.put("pool-settings/pool_checklist") { setBody(PoolChecklistBody(value)) }.body()

suspend fun ApiService.savePoolRules(value: PoolRulesForm): PoolOk =
    client.put("pool-settings/pool_rules") { setBody(PoolRulesBody(value)) }.body()

/**
 * The temperature goes out as the caller's string, unchanged, and the reply decodes as
 * PoolWaterResponse rather than PoolOk.
 */
suspend fun ApiService.savePoolWater(tempC: String): PoolWaterResponse =
    client.put("pool-settings/water") { setBody(PoolWaterBody(tempC)) }.body()

// --- CRUD направлений ------------------------------------------------------

suspend fun ApiService.addPoolDirection(body: PoolDirectionRequest): PoolDirectionsResponse =
    client.post("pool-settings/directions") { setBody(body) }.body()

/**
 * An edit reuses the add request type with PATCH on the id path, and decodes the same
 * PoolDirectionsResponse as add, delete and reorder.
 */
suspend fun ApiService.editPoolDirection(id: String, body: PoolDirectionRequest): PoolDirectionsResponse =
    client.patch("pool-settings/directions/$id") { setBody(body) }.body()

/**
 * A delete sends no body and decodes PoolDirectionsResponse.
 */
suspend fun ApiService.deletePoolDirection(id: String): PoolDirectionsResponse =
    client.delete("pool-settings/directions/$id").body()

/**
 * The ids go out in list order inside PoolDirectionOrder, so the caller's list order is the order
 * submitted.
 */
suspend fun ApiService.orderPoolDirections(ids: List<String>): PoolDirectionsResponse =
    client.post("pool-settings/directions/order") { setBody(PoolDirectionOrder(ids)) }.body()

// --- Блог бассейна: CRUD + порядок. ---

suspend fun ApiService.poolArticles(): PoolArticlesResponse = client.get("blog/articles").body()

/**
 * A single article decodes straight into PoolArticle, with no wrapper type.
 */
suspend fun ApiService.poolArticle(id: String): PoolArticle = client.get("blog/articles/$id").body()

/**
 * A create POSTs to the collection path, and both create and update decode PoolArticleSaved.
 */
suspend fun ApiService.addPoolArticle(body: PoolArticleRequest): PoolArticleSaved =
    client.post("blog/articles") { setBody(body) }.body()

/**
 * An update sends the same request type as create, but as a PUT to the article's id.
 */
suspend fun ApiService.savePoolArticle(id: String, body: PoolArticleRequest): PoolArticleSaved =
    client.put("blog/articles/$id") { setBody(body) }.body()

/**
 * Unlike a direction delete, an article delete decodes only PoolOk, not a fresh list.
 */
suspend fun ApiService.deletePoolArticle(id: String): PoolOk =
    client.delete("blog/articles/$id").body()

/**
 * The list order of ids is the order sent, wrapped in PoolArticleOrder.
 */
suspend fun ApiService.orderPoolArticles(ids: List<String>): PoolArticlesResponse =
    client.post("blog/articles/order") { setBody(PoolArticleOrder(ids)) }.body()

// --- Цены по годам. ---
// Цена как JSON: отсутствующее значение становится явным JsonNull.
fun priceJson(value: Double?): JsonElement =
    if (value == null) JsonNull else JsonPrimitive(value)

/**
 * The prices for all years come from one GET, while a save targets a single year.
 */
suspend fun ApiService.poolPrices(): PoolPricesResponse = client.get("pool-settings/prices").body()

/**
 * The year sits in the path, so for example 2025 goes to pool-settings/prices/2025, with the whole
 * body in the request.
 */
suspend fun ApiService.savePoolPrices(year: Int, body: PoolPricesRequest): PoolPricesResponse =
    client.put("pool-settings/prices/$year") { setBody(body) }.body()

// --- Тренеры своего бассейна. ---

suspend fun ApiService.poolCoaches(): PoolCoachesResponse = client.get("pool-settings/coaches").body()

/**
 * The profile data is wrapped in CoachProfileRequest before it is sent.
 */
suspend fun ApiService.savePoolCoach(userId: String, data: CoachProfileData): PoolOk =
    client.put("pool-settings/coaches/$userId") { setBody(CoachProfileRequest(data)) }.body()

/**
 * Personal data goes to a /personal sub-path of the same coach and decodes CoachPersonalSaved.
 */
suspend fun ApiService.savePoolCoachPersonal(userId: String, body: CoachPersonalRequest): CoachPersonalSaved =
    client.put("pool-settings/coaches/$userId/personal") { setBody(body) }.body()

// --- Заявки тренеров: approve/reject. ---

suspend fun ApiService.approveCoachProfile(requestId: String, body: PoolCoachDecision): PoolOk =
    client.post("pool-settings/coach-requests/$requestId/approve") { setBody(body) }.body()

/**
 * A reject builds PoolCoachDecision from the note alone, while an approve takes a full decision
 * from the caller.
 */
suspend fun ApiService.rejectCoachProfile(requestId: String, note: String): PoolOk =
    client.post("pool-settings/coach-requests/$requestId/reject") { setBody(PoolCoachDecision(note = note)) }.body()

// --- Закрытия бассейна. ------------------------------------------------------

suspend fun ApiService.poolClosures(): PoolClosuresResponse = client.get("pool-settings/closures").body()

/**
 * Preview and close take the same PoolClosureRequest, so one built request can be sent to both.
 */
suspend fun ApiService.previewPoolClosure(body: PoolClosureRequest): PoolClosurePreview =
    client.post("pool-settings/closures/preview") { setBody(body) }.body()

suspend fun ApiService.closePool(body: PoolClosureRequest): PoolClosureCreated =
    client.post("pool-settings/closures") { setBody(body) }.body()

/**
 * Reopening is a DELETE of the closure by its id, and it sends no body.
 */
suspend fun ApiService.reopenPool(closureId: String): PoolOk =
    client.delete("pool-settings/closures/$closureId").body()
