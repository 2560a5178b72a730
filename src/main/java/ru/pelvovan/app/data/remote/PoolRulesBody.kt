package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Обёртка формы правил в поле `value`. */
@Serializable
internal data class PoolRulesBody(val value: PoolRulesForm)
