package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Discipline identified by `key`; `title` is the human label.
 */
@Serializable
data class LaneDiscipline(val key: String, val title: String)
