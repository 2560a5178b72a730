/*
 * Holds the state of an athlete's documents form as one immutable value, where each change
 * produces a copy.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.DocumentKind

/** Состояние формы документов спортсмена. */
data class DocumentsForm(
    val athleteId: String,
    val athleteName: String,
    val values: Map<String, String> = emptyMap(),
    /** Исходные значения; отличие values от них делает форму dirty. */
    val loaded: Map<String, String> = emptyMap(),
    val kinds: List<DocumentKind> = emptyList(),
    val loading: Boolean = true,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val savedNow: Boolean = false,
    val updatedAt: String? = null,
    val fromSibling: Boolean = false,
    val savedReport: DocumentsSavedReport? = null,
    val jumpToAnketa: Boolean = false,
    val guarded: Boolean = false,
) {
    /**
     * Stays false while loading, so the first fetch never shows as unsaved edits. Map equality
     * checks every key and value, so values {"a":"1"} against loaded {} counts as dirty.
     */
    val dirty: Boolean get() = !loading && values != loaded
}
