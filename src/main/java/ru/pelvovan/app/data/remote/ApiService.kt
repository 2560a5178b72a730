package ru.pelvovan.app.data.remote

/** Socket timeout for uploads, in milliseconds. */
internal const val UPLOAD_SOCKET_TIMEOUT_MS = 60_000L
