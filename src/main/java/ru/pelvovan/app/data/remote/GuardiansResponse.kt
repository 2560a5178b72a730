/*
 * Serializable payload that groups five typed lists into a single response object.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Default values let any key missing from the input decode as an empty list instead of failing.
 */
@Serializable
data class GuardiansResponse(
    val guardians: List<Guardian> = emptyList(),
    val invites: List<GuardianInvite> = emptyList(),
    val guarded: List<GuardedChild> = emptyList(),
    val requests: List<GuardianAccessRequest> = emptyList(),
    val asked: List<GuardianAsked> = emptyList(),
)
