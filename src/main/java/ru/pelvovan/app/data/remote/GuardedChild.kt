package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ребёнок, которого пользователь видит как второй родитель; поля не читаются. */
@Serializable
class GuardedChild
