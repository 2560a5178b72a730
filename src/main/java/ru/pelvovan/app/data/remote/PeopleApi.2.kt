package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.url

// Staff-flow helpers. They build their requests straight on the raw client
// and read the response back as a typed body.

// ── Certificates ────────────────────────────────────────────────────────────

/** Fetches the preview of a certificate reopen without applying it. */
suspend fun ApiService.reopenPreview(id: String): ReopenPreview =
    client.get { url("certificates/$id/reopen") }.body()

/** Applies the reopen and returns the outcome. */
suspend fun ApiService.reopenCertificate(id: String): ReopenResult =
    client.post { url("certificates/$id/reopen") }.body()

// ── Sanction / clearance ────────────────────────────────────────────────────

suspend fun ApiService.revokeClearance(athleteId: String): RevokedResponse =
    client.post { url("certificates/clearance/$athleteId/revoke") }.body()

// ── Athlete document package ────────────────────────────────────────────────

suspend fun ApiService.staffDocuments(athleteId: String): StaffDocuments =
    client.get { url("documents/athlete/$athleteId") }.body()
