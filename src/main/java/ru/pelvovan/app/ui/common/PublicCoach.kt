package ru.pelvovan.app.ui.common

import kotlinx.serialization.Serializable

/** Тренер в публичных данных бассейна. */
@Serializable data class PublicCoach(val name: String, val bio: String? = null, val groups: Int = 0)
