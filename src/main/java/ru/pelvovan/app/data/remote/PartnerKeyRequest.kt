package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * JSON body {"key": ...}; private, so only usable within this file.
 */
@Serializable
private data class PartnerKeyRequest(val key: String)
