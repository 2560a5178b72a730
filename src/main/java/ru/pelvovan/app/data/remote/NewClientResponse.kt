package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на создание нового клиента.
 *
 * Флаги *_created и enrolled по умолчанию false.
 * password, parent_phone и parent_name могут отсутствовать в ответе.
 */
@Serializable
data class NewClientResponse(
    @SerialName("user_id")         val userId:         String,
    @SerialName("athlete_id")      val athleteId:      String,
    @SerialName("parent_created")  val parentCreated:  Boolean = false,
    @SerialName("athlete_created") val athleteCreated: Boolean = false,
    @SerialName("enrolled")        val enrolled:       Boolean = false,
    @SerialName("password")        val password:       String? = null,
    @SerialName("parent_phone")    val parentPhone:    String? = null,
    @SerialName("parent_name")     val parentName:     String? = null,
)
