package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

/**
 * Status Update Request
 * Wrapper for SSCC status updates
 */
data class StatusUpdateRequest(
    @SerializedName("ssccCurrent")
    val ssccCurrent: List<SsccCurrentUpdate>
)
