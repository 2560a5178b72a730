package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── профиль ───────────────────────────────────────────────────────────────────

@Serializable
data class CoachProfileResponse(
    val profile: CoachProfileData? = null,
    @SerialName("profile_updated_at") val profileUpdatedAt: String? = null,
    val pending: CoachProfilePending? = null,
    @SerialName("last_decision") val lastDecision: CoachProfileDecision? = null,
    val draft: CoachProfileData = CoachProfileData(),
    val specializations: Map<String, String> = emptyMap(),
    val personal: CoachPersonal = CoachPersonal(),
)
