package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

/**
 * Status Update Response
 * Response from backend after updating SSCC status
 */
data class StatusUpdateResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("message")
    val message: String = ""
)
