/*
 * Fetches home/fresh and decodes the body as TileFresh; posts a section name, wrapped in
 * TileSeenRequest, to home/seen.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

suspend fun ApiService.tileFresh(): TileFresh = client.get("home/fresh").body()

/**
 * Returns Unit; the response to this post is not read.
 */
suspend fun ApiService.tileSeen(section: String) {
    client.post("home/seen") {
        setBody(TileSeenRequest(section = section))
    }
}
