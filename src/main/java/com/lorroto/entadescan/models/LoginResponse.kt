/*
 * Gson model for the login reply; accessToken is null when the field is absent.
 */
package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("accessToken")
    val accessToken: String?
)
