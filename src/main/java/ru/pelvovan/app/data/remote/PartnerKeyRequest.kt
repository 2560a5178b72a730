package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import kotlinx.serialization.Serializable

/**
 * JSON body {"key": ...}; private, so only usable within this file.
 */
@Serializable
private data class PartnerKeyRequest(val key: String)

/** Персональные тренировки тренера: записи из «Заботы» и ручные. */
suspend fun ApiService.personalOverview(): PersonalOverview =
    client.get("me/personal").body()

/** Забрать записи из «Заботы» сейчас, не дожидаясь плановой синхронизации. */
suspend fun ApiService.personalSync(): PersonalOverview =
    client.post("me/personal/sync").body()

/** Подключить «Заботу» по ключу партнёра. */
suspend fun ApiService.connectPartner(key: String): PersonalOverview =
    client.post("me/personal/partner") { setBody(PartnerKeyRequest(key)) }.body()

/** Отключить «Заботу». */
suspend fun ApiService.disconnectPartner(): PersonalOverview =
    client.delete("me/personal/partner").body()

/** Добавить ручную запись. */
suspend fun ApiService.addPersonalManual(body: PersonalManualRequest): PersonalOverview =
    client.post("me/personal/manual") { setBody(body) }.body()

/** Изменить ручную запись. */
suspend fun ApiService.editPersonalManual(id: String, body: PersonalManualRequest): PersonalOverview =
    client.put("me/personal/manual/$id") { setBody(body) }.body()

/** Подтвердить заявку из «Заботы» до её срока. */
suspend fun ApiService.confirmPersonal(extId: String): PersonalOverview =
    client.post("me/personal/$extId/confirm").body()
