/*
 * Holds one structured answer as a serializable data class that groups facts, search hits, actions
 * and follow-up asks under a title, tone and score.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key;
 * verdict alone can be null.
 */
@Serializable
data class AnswerCard(
    val intent: String = "",
    val topic: String = "",
    val mode: String = "",
    val title: String = "",
    val verdict: String? = null,
    val tone: String = "info",
    val facts: List<AnswerFact> = emptyList(),
    val rows: List<SearchHit> = emptyList(),
    val actions: List<AnswerAction> = emptyList(),
    val who: String = "",
    val ask: List<AnswerAsk> = emptyList(),
    val score: Double = 0.0,
)
