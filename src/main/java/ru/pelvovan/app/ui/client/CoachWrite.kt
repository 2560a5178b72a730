/*
 * Holds one athlete's identity plus optional coach, note, session and booking references.
 */
package ru.pelvovan.app.ui.client

data class CoachWrite(
    val athleteId: String,
    val athleteName: String,
    val coachName: String? = null,
    val about: String? = null,
    val sessionId: String? = null,
    val bookingId: String? = null,
)
