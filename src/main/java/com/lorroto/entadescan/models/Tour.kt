/*
 * Describes one tour as Gson reads it from JSON: each property is filled from the key named in its
 * SerializedName annotation, and the transportOrders array becomes a list of TransportOrder
 * objects.
 */
package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

/**
 * transportOrderCount is read from its own JSON key and is not counted from transportOrders, so
 * the two values may differ.
 */
data class Tour(
    @SerializedName("tourNumber")
    val tourNumber: String,

    @SerializedName("startTarget")
    val startTarget: String,

    @SerializedName("truckLicensePlate")
    val truckLicensePlate: String,

    @SerializedName("driver1Name")
    val driver1Name: String,

    @SerializedName("transportOrderCount")
    val transportOrderCount: Int,

    @SerializedName("transportOrders")
    val transportOrders: List<TransportOrder>,

    @SerializedName("name1")
    val name1: String
)
