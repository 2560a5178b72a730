/*
 * Wraps the subscription, payment-matching, plan-price and receipt HTTP endpoints as ApiService
 * extensions built on its Ktor client. Each function sets query parameters or a request body and
 * decodes the reply into the declared type. moneyBoard is the combined read: it runs four of these
 * readers at once and packs their results into one MoneyBoard. Commands that return Unit drop the
 * server reply. The statement upload and the receipt PDF pack raise their own timeouts.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.pelvovan.app.PickedFile

/**
 * The four reads run concurrently in one coroutineScope, so the board takes about as long as the
 * slowest call. If any read throws, the scope cancels the others and the exception leaves
 * moneyBoard. No partial board is ever built.
 */
suspend fun ApiService.moneyBoard(
    from: String? = null,
    recognizedDay: String? = null,
): MoneyBoard = coroutineScope {
    val matrixAsync = async { payMatrix(from) }
    // Only the items list of the unmatched response goes into the board.
    val unmatchedAsync = async { unmatchedPayments().items }
    val planAsync = async { planPrices() }
    val recognizedAsync = async { recognizedFromStatement(recognizedDay) }
    // The awaited values are passed by position, so their order must match MoneyBoard's
    // constructor parameters.
    MoneyBoard(
        matrixAsync.await(),
        unmatchedAsync.await(),
        planAsync.await(),
        recognizedAsync.await(),
    )
}

/** Первый тарифный план; null, если планов нет или запрос не удался. */
suspend fun ApiService.planPrices(): PlanItem? = planAsync(this)

suspend fun ApiService.recognizedFromStatement(date: String? = null): MoneyRecognized =
    client.get("subscriptions/statement/recognized") {
        // A null date adds no query parameter at all, so the request never carries an empty value.
        if (date != null) parameter("date", date)
    }.body()

suspend fun ApiService.payMatrix(from: String? = null): MoneyMatrix =
    client.get("subscriptions/matrix") {
        // The same rule applies here: from is sent only when it is non-null.
        if (from != null) parameter("from", from)
    }.body()

suspend fun ApiService.unmatchedPayments(): MoneyUnmatchedResponse =
    client.get("subscriptions/unmatched").body()

suspend fun ApiService.markPaid(
    athleteId: String,
    month: String,
    method: String,
    confirmOverlap: Boolean = false,
    overlapReason: String? = null,
    amount: Double? = null,
): MoneyPaid =
    client.post("subscriptions") {
        // The arguments are positional and follow MoneyMarkRequest's constructor. The constant 1
        // always fills the second slot. A false confirmOverlap is passed as null, so that field is
        // only ever true or null.
        setBody(
            MoneyMarkRequest(
                athleteId,
                1,
                month,
                method,
                if (confirmOverlap) true else null,
                overlapReason,
                amount,
            )
        )
    }.body()

/**
 * Both parameters are always sent. The case is looked up by athlete and period together.
 */
suspend fun ApiService.overpayCase(athleteId: String, period: String): MoneyOverpayCase =
    client.get("subscriptions/overpay") {
        parameter("athlete_id", athleteId)
        parameter("period", period)
    }.body()

/**
 * The server reply is not read, and the function returns nothing.
 */
suspend fun ApiService.overpayDecide(decision: MoneyOverpayDecision) {
    client.post("subscriptions/overpay") {
        setBody(decision)
    }
}

suspend fun ApiService.unmarkPaid(athleteId: String, month: String): MoneyUnmarked =
    client.post("subscriptions/unmark") {
        setBody(MoneyUnmarkRequest(athleteId, month))
    }.body()

suspend fun ApiService.unmarkMonth(month: String): MoneyUnmarked =
    client.post("subscriptions/unmark-month") {
        setBody(MoneyMonthRequest(month))
    }.body()

suspend fun ApiService.assignUnmatched(
    id: String,
    athleteId: String,
    month: String? = null,
    confirmed: Set<String> = emptySet(),
): MoneyAssignDone {
    // The id is inserted directly into the URL path.
    val response = client.post("subscriptions/unmatched/$id/assign") {
        setBody(
            MoneyAssignRequest(
                athleteId,
                month,
                if ("confirm_payer" in confirmed) true else null,
                if ("confirm_by_hand" in confirmed) true else null,
            )
        )
    }
    // An unreadable reply body falls back to an empty result.
    return runCatching { response.body<MoneyAssignDone>() }.getOrNull() ?: MoneyAssignDone()
}

suspend fun ApiService.detachUnmatched(id: String) {
    client.post("subscriptions/unmatched/$id/detach") {
        // This sends the literal text {} as the body, and the reply is ignored.
        setBody("{}")
    }
}

suspend fun ApiService.dismissUnmatched(id: String) {
    client.post("subscriptions/unmatched/$id/dismiss") {
        setBody("{}")
    }
}

suspend fun ApiService.uploadStatement(file: PickedFile): MoneyStatement =
    client.submitFormWithBinaryData(
        url = "subscriptions/statement",
        formData = formData {
            append("file", file.bytes, Headers.build {
                append(HttpHeaders.ContentType, file.mime)
                append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
            })
        },
    ) {
        // Large statements get 180 seconds for the whole request and 60 seconds between socket
        // reads.
        timeout {
            requestTimeoutMillis = 180_000
            socketTimeoutMillis = 60_000
        }
    }.body()

suspend fun ApiService.setPlanPrices(planId: String, prices: List<Int>) {
    client.patch("plans/$planId/prices") {
        setBody(MoneyPricesRequest(prices))
    }
}

suspend fun ApiService.officeReceipts(period: String): MoneyReceipts =
    client.get("documents/receipts") {
        parameter("period", period)
    }.body()

suspend fun ApiService.issueReceipts(period: String, athleteId: String? = null): MoneyIssued =
    client.post("documents/receipts/issue") {
        parameter("period", period)
        // The athlete parameter is added only when an id is given.
        if (athleteId != null) parameter("athlete", athleteId)
        setBody("{}")
    }.body()

suspend fun ApiService.setReceiptAmount(
    athleteId: String,
    period: String,
    amount: Int,
    reason: String? = null,
): MoneyAmountSet =
    client.patch("documents/receipts/athlete/$athleteId") {
        parameter("period", period)
        setBody(MoneyAmountRequest(amount, reason))
    }.body()

suspend fun ApiService.receiptPdf(athleteId: String, attachmentId: String?): Pair<ByteArray, String> {
    // When an attachment id exists, the file is fetched through fileBytes and the receipt endpoint
    // is never called.
    if (attachmentId != null) return fileBytes(attachmentId)
    val response = client.get("documents/athlete/$athleteId/receipt")
    // Content type without parameters such as charset.
    val mime = response.headers[HttpHeaders.ContentType]?.substringBefore(';')?.trim()
    val bytes: ByteArray = response.body()
    return bytes to (mime?.takeIf { it.isNotBlank() } ?: "application/pdf")
}

suspend fun ApiService.receiptPack(period: String, onlyNew: Boolean, per: Int): ByteArray =
    client.get("documents/receipts.pdf") {
        parameter("period", period)
        // The only=new parameter is sent just when onlyNew is true, while per is always sent.
        if (onlyNew) parameter("only", "new")
        parameter("per", per)
        // Building the combined PDF gets the same 180-second request timeout as the statement
        // upload.
        timeout { requestTimeoutMillis = 180_000 }
    }.body()

suspend fun ApiService.receiptsAuto(): MoneyReceiptsAuto =
    client.get("documents/receipts/auto").body()

suspend fun ApiService.setReceiptsAuto(enabled: Boolean): MoneyReceiptsAuto =
    client.post("documents/receipts/auto") {
        setBody(MoneyReceiptsAutoRequest(enabled))
    }.body()
