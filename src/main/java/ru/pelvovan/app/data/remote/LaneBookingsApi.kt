/*
 * Wraps the lane-bookings HTTP endpoints as extension functions on ApiService. Each call sends one
 * request through its client and decodes the response with Ktor's body(). The functions keep no
 * state and need no call order. Create and update both return LaneSaved.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * The generic body() call takes its target type from the declared return type, so changing that
 * type changes how the response is decoded.
 */
suspend fun ApiService.laneOptions(): LaneOptions = client.get("lane-bookings/options").body()

suspend fun ApiService.laneBookings(): LaneBookingList = client.get("lane-bookings").body()

suspend fun ApiService.laneBooking(id: String): LaneBooking = client.get("lane-bookings/$id").body()

suspend fun ApiService.laneBookingDay(dayId: String): LaneDayDetail = client.get("lane-bookings/days/$dayId").body()

suspend fun ApiService.laneBookingsMine(): LaneMineList = client.get("lane-bookings/mine").body()

suspend fun ApiService.createLaneBooking(body: LaneBookingBody): LaneSaved =
    client.post("lane-bookings") { setBody(body) }.body()

suspend fun ApiService.updateLaneBooking(id: String, body: LaneBookingBody): LaneSaved =
    client.patch("lane-bookings/$id") { setBody(body) }.body()

// A blank reason is sent as null.
suspend fun ApiService.cancelLaneBooking(id: String, dayId: String?, reason: String): LaneCanceled =
    client.post("lane-bookings/$id/cancel") {
        // For example, reason "  late " is sent as "late" and "   " as null, while dayId passes
        // through unchanged, null included.
        setBody(LaneCancelBody(dayId, reason.trim().takeIf { it.isNotEmpty() }))
    }.body()

suspend fun ApiService.markLaneKid(dayId: String, athleteId: String, status: String) {
    // The function declares no return type, so the response body is never read.
    client.post("lane-bookings/days/$dayId/mark") {
        setBody(LaneMarkBody(athleteId, status))
    }
}

/** Сохранить бронь: с [id] — правка (`PATCH lane-bookings/{id}`), без него — новая (`POST lane-bookings`). */
suspend fun upsertLaneBooking(api: ApiService, id: String?, body: LaneBookingBody): SaveLaneResult =
    if (id != null) api.client.patch("lane-bookings/$id") { setBody(body) }.body()
    else api.client.post("lane-bookings") { setBody(body) }.body()
