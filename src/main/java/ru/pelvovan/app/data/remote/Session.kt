/*
 * Describes a session record decoded with kotlinx.serialization, where snake_case JSON keys map to
 * camelCase properties, and a helper that opens a Preferences DataStore at a given file path. The
 * record and the store are independent here.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path.Companion.toPath

/**
 * Properties with defaults may be missing from the JSON, and the counters then read zero. A
 * missing property without a default, such as capacity or groupId, makes decoding throw.
 */
@Serializable
data class Session(
    val id: String,
    val date: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val lane: Int? = null,
    val span: Int? = null,
    val capacity: Int,
    val status: String,
    @SerialName("coach_note") val coachNote: String? = null,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("substituted_from") val substitutedFrom: String? = null,
    val discipline: String? = null,
    val clash: String? = null,
    val booked: Int = 0,
    val warned: Int = 0,
    val marked: Int = 0,
    @SerialName("cancel_reason") val cancelReason: String? = null,
    @SerialName("water_time") val waterTime: String? = null,
    @SerialName("moved_from") val movedFrom: String? = null,
    @SerialName("move_reason") val moveReason: String? = null,
    val started: Boolean? = null,
)

/**
 * The path is turned into an okio Path for the factory. DataStore allows only one active instance
 * per file in a process, so callers should hold on to the result rather than reopen it.
 */
internal fun openStore(path: String): DataStore<Preferences> =
    PreferenceDataStoreFactory.createWithPath(produceFile = { path.toPath() })
