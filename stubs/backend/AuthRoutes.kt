// Stand-in backend: sign-in, tokens, role, own profile, home tiles, app release, push devices.
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

fun digits(phone: String?) = phone.orEmpty().filter { it.isDigit() }.takeLast(10)

/** A new token pair for the user, in the shape of the app's TokensResponse. */
fun PoolBackend.tokens(user: JsonObject): JsonObject {
    val a = "a-" + newId()
    val r = "r-" + newId()
    access[a] = user.str("id")!!
    refresh[r] = user.str("id")!!
    return obj(
        "accessToken" to a, "refreshToken" to r, "userId" to user.str("id"), "role" to user.str("role"),
        "roles" to user["roles"], "passwordIsDefault" to (user["password_is_default"]?.jsonPrimitive?.boolean ?: false),
    )
}

/** The user as the app reads it: everything but the password. */
fun JsonObject.public(): JsonObject = JsonObject(this - "password")

internal fun PoolBackend.authRoutes() {
    post("auth/login", auth = false) {
        val b = body()
        val user = table("users").firstOrNull {
            digits(it.str("phone")) == digits(b.str("phone")) && it.str("password") == b.str("password")
        } ?: throw HttpError(401, "Неверный телефон или пароль")
        if (user.str("deleting") == "true") throw HttpError(403, "Аккаунт удалён — вход закрыт. Удалили случайно — позвоните в бассейн")
        tokens(user)
    }
    post("auth/refresh", auth = false) {
        val id = refresh.remove(body().str("refreshToken")) ?: throw HttpError(401, "Сессия истекла")
        tokens(find("users", id))
    }
    post("auth/logout") {
        refresh.remove(body().str("refreshToken"))
        access.values.removeAll { it == userId }
    }
    get("auth/me") { user.public() }
    post("auth/role") {
        val role = body().str("role")
        val roles = user["roles"]!!.jsonArray.map { it.text }
        if (role !in roles) throw HttpError(403, "Нет такой роли")
        update("users", userId!!, mapOf("role" to JsonPrimitive(role)))
        obj("ok" to true, "role" to role, "roles" to roles)
    }
    post("auth/password") {
        val b = body()
        if (b.str("current") != user.str("password")) throw HttpError(400, "Текущий пароль неверен")
        update("users", userId!!, mapOf("password" to JsonPrimitive(b.str("next")), "password_is_default" to JsonPrimitive(false)))
    }
    post("auth/password/forgot", auth = false) {
        val b = body()
        val user = table("users").firstOrNull { digits(it.str("phone")) == digits(b.str("phone")) }
        when {
            user == null -> obj("state" to "not_found", "message" to "Такой номер не найден")
            // Без сверки — только на почту из профиля; со сверкой паспорта и даты рождения — на новую.
            b.str("passport") == null && b.str("email") != user.str("email") ->
                obj("state" to "email_mismatch", "message" to "Эта почта не совпадает с почтой в профиле")
            else -> {
                update("users", user.str("id")!!, mapOf("email" to JsonPrimitive(b.str("email")), "reset_sent" to JsonPrimitive(true)))
                obj("state" to "sent", "message" to "Ссылка отправлена", "masked_email" to b.str("email")!!.replaceBefore('@', "***"))
            }
        }
    }
    patch("me") {
        val b = body()
        if (b.str("phone") != null && b.str("password_confirm") != user.str("password")) throw HttpError(400, "Пароль неверен")
        val fields = listOf("first" to "first_name", "last" to "last_name", "email" to "email", "phone" to "phone")
            .mapNotNull { (from, to) -> b.str(from)?.let { to to JsonPrimitive(it) } }.toMap()
        update("users", userId!!, fields).public()
    }
    get("me/deletion") { obj("can_delete" to true, "warnings" to JsonArray(emptyList()), "days" to 30) }
    post("me/deletion") {
        if (body().str("password") != user.str("password")) throw HttpError(400, "Пароль неверен")
        update("users", userId!!, mapOf("deleting" to JsonPrimitive(true)))
        obj("ok" to true, "erase_at" to "2099-01-01")
    }
    get("home/fresh") {
        val seen = table("seen").filter { it.str("user") == userId }.mapNotNull { it.str("section") }.toSet()
        val fresh = table("fresh").filter { it.str("role") == user.str("role") && it.str("section") !in seen }
        obj("items" to fresh.associate { it.str("section")!! to (it["count"] ?: JsonPrimitive(1)) }, "waiting" to obj())
    }
    post("home/seen") { insert("seen", obj("user" to userId, "section" to body().str("section"))) }
    get("app/release", auth = false) { table("releases").lastOrNull() ?: obj() }
    post("notifications/devices") { insert("devices", body().with("user" to userId)) }
    post("notifications/devices/remove") { table("devices").removeAll { it.str("token") == body().str("token") } }
}
