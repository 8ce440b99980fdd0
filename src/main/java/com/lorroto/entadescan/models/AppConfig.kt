package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

/**
 * App settings, saved by ConfigManager
 */
data class AppConfig(
    @SerializedName("baseUrl")
    val baseUrl: String = "",

    @SerializedName("username")
    val username: String = "",

    @SerializedName("password")
    val password: String = "",

    @SerializedName("organization")
    val organization: Int = 0,

    @SerializedName("apiKey")
    val apiKey: String = "",

    @SerializedName("statusBaseUrl")
    val statusBaseUrl: String = "",

    @SerializedName("statusUsername")
    val statusUsername: String = "",

    @SerializedName("statusPassword")
    val statusPassword: String = "",

    @SerializedName("statusApiKey")
    val statusApiKey: String = "",

    @SerializedName("printerIp")
    val printerIp: String = "",

    @SerializedName("printerPort")
    val printerPort: Int = 9100, // Raw port of Zebra network printers

    @SerializedName("updateCheckUrl")
    val updateCheckUrl: String = "https://updates.example/entladescan/updates",

    @SerializedName("errorReportEmail")
    val errorReportEmail: String = "support@app.example"
)
