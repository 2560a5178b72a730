package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Непрочитанное в поддержке; поля не читаются. */
@Serializable
class SupportUnread
