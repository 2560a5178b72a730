/*
 * Immutable guides-screen snapshot holding load status, error, one-shot message, items, expanded
 * id and videoFor.
 */
package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.Guide

data class GuidesState(
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val items: List<Guide> = emptyList(),
    val open: String? = null,
    val videoFor: String? = null,
)
