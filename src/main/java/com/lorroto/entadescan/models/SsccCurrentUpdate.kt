package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

/**
 * SSCCCurrent Update Model
 * Main data model for status updates with backend
 */
data class SsccCurrentUpdate(
    @SerializedName("code")
    val code: String, // SSCC barcode

    @SerializedName("nVEStatusNumber")
    val nVEStatusNumber: Int,

    @SerializedName("transportstatusnumber")
    val transportstatusnumber: Int,

    @SerializedName("statusTime")
    val statusTime: String,

    @SerializedName("comment")
    val comment: String = "", // Optional comment

    @SerializedName("scanLocation")
    val scanLocation: String = "", // Optional location

    @SerializedName("actionAttribute")
    val actionAttribute: String = "update" // Defaults to "update"
)
