package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса на смену вместимости группы. */
@Serializable
data class GroupCapacityRequest(val capacity: Int)
