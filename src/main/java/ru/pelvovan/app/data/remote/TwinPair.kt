package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Пара виртуальных близнецов. `strength` — strong/weak. */
@Serializable
data class TwinPair(
    val a: TwinCandidate,
    val b: TwinCandidate,
    val strength: String = "weak",
) {
    /**
     * Only the exact value "strong" counts; "weak", the default and anything else give false.
     */
    val strong get() = strength == "strong"

    /** Ключ пары, не зависящий от порядка спортсменов. */
    val key get() = listOf(a.athleteId, b.athleteId).sorted().joinToString(":")
}
