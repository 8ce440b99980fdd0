/*
 * Builds a Retrofit ApiService for a given base URL, each with its own new OkHttp client that logs
 * full requests and responses while masking the two credential headers, and uses Gson to map JSON
 * bodies.
 */
package com.lorroto.entadescan.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private fun createOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
            // Keep credentials out of the HTTP log
            redactHeader("Authorization")
            redactHeader("X-API-KEY")
        }

        // The read timeout is twice the connect and write timeouts.
        return OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit rejects a base URL that does not end in "/", and ApiService's relative paths
     * resolve against it.
     */
    fun createApiService(baseUrl: String): ApiService {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
