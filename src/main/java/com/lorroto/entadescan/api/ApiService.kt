/*
 * Declares three suspending HTTP calls: a form-encoded login and a PUT and GET that each take a
 * $filter query plus per-call Authorization and X-API-KEY headers. Results come wrapped in
 * Response, so callers check the status code and body themselves instead of getting exceptions on
 * non-2xx replies.
 */
package com.lorroto.entadescan.api

import com.lorroto.entadescan.models.LoginResponse
import com.lorroto.entadescan.models.StatusUpdateRequest
import com.lorroto.entadescan.models.StatusUpdateResponse
import com.lorroto.entadescan.models.TourResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface ApiService {
    /**
     * The three fields are sent as an application/x-www-form-urlencoded body.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("organizationNumber") organizationNumber: String
    ): Response<LoginResponse>

    /**
     * The path is fixed; only the filter query and headers change between calls.
     */
    @PUT("api/nve/v1/SsccCurrent/0")
    suspend fun updateSsccStatus(
        @Query("\$filter") filter: String,
        @Header("Authorization") authorization: String,
        @Header("X-API-KEY") apiKey: String,
        @Body request: StatusUpdateRequest
    ): Response<StatusUpdateResponse>

    /**
     * Same query and header pattern as the PUT, without a body.
     */
    @GET("api/WEBAPITOUR/v1/Tour/0")
    suspend fun getTour(
        @Query("\$filter") filter: String,
        @Header("Authorization") authorization: String,
        @Header("X-API-KEY") apiKey: String
    ): Response<TourResponse>
}
