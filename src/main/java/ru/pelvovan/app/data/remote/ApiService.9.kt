package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

/**
 * Each call builds its request by hand with a relative path, which resolves against whatever base
 * URL the client applies.
 */
class ApiService(private val client: HttpClient) {

    suspend fun remind(body: RemindRequest?): RemindResponse {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url("dashboard/remind")
        // A null body is sent as NullBody, an empty body, rather than being serialized; bodyType
        // is still set for the declared request type.
        if (body == null) {
            builder.body = NullBody
            builder.bodyType = TypeInfo(RemindRequest::class, typeOf<RemindRequest>())
        } else if ((body as Any?) is OutgoingContent) {
            builder.setBody(body)
            builder.bodyType = null
        } else {
            builder.setBody(body)
            builder.bodyType = TypeInfo(RemindRequest::class, typeOf<RemindRequest>())
        }
        val response = HttpStatement(builder, client).execute()
        // bodyNullable yields null for a null body, and the cast below then throws rather than
        // returning null.
        val result = response.call.bodyNullable(TypeInfo(RemindResponse::class, typeOf<RemindResponse>()))
        return result as RemindResponse
    }

    suspend fun staff(): StaffResponse {
        val builder = HttpRequestBuilder()
        builder.url("staff/members")
        builder.method = HttpMethod.Get
        val response = HttpStatement(builder, client).execute()
        val result = response.call.bodyNullable(TypeInfo(StaffResponse::class, typeOf<StaffResponse>()))
        return result as StaffResponse
    }

    /**
     * Returns the raw response, so the caller must check the status and read any body itself.
     */
    suspend fun addStaff(body: NewStaffRequest?): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url("staff/members")
        if (body == null) {
            builder.body = NullBody
            builder.bodyType = TypeInfo(NewStaffRequest::class, typeOf<NewStaffRequest>())
        } else if ((body as Any?) is OutgoingContent) {
            builder.setBody(body)
            builder.bodyType = null
        } else {
            builder.setBody(body)
            builder.bodyType = TypeInfo(NewStaffRequest::class, typeOf<NewStaffRequest>())
        }
        val response = HttpStatement(builder, client).execute()
        return response
    }

    suspend fun editStaff(id: String, body: EditStaffRequest?): HttpResponse {
        // id is inserted into the path without encoding.
        val path = "staff/members/$id"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Patch
        builder.url(path)
        if (body == null) {
            builder.body = NullBody
            builder.bodyType = TypeInfo(EditStaffRequest::class, typeOf<EditStaffRequest>())
        } else if ((body as Any?) is OutgoingContent) {
            builder.setBody(body)
            builder.bodyType = null
        } else {
            builder.setBody(body)
            builder.bodyType = TypeInfo(EditStaffRequest::class, typeOf<EditStaffRequest>())
        }
        val response = HttpStatement(builder, client).execute()
        return response
    }

    suspend fun removeStaff(id: String): RemoveStaffResponse {
        val path = "staff/members/$id"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Delete
        builder.url(path)
        val response = HttpStatement(builder, client).execute()
        val result = response.call.bodyNullable(TypeInfo(RemoveStaffResponse::class, typeOf<RemoveStaffResponse>()))
        return result as RemoveStaffResponse
    }

    suspend fun addUserRole(userId: String, role: String): RolesResponse {
        val path = "staff/users/$userId/roles"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url(path)
        // The role string is always wrapped in a RoleRequest, so the body is never null here.
        val data = RoleRequest(role)
        if ((data as Any?) is OutgoingContent) {
            builder.setBody(data)
            builder.bodyType = null
        } else {
            builder.setBody(data)
            builder.bodyType = TypeInfo(RoleRequest::class, typeOf<RoleRequest>())
        }
        val response = HttpStatement(builder, client).execute()
        val result = response.call.bodyNullable(TypeInfo(RolesResponse::class, typeOf<RolesResponse>()))
        return result as RolesResponse
    }

}
