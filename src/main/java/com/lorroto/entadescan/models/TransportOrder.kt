/*
 * Holds one transport order, parsed by Gson as an element of Tour.transportOrders, with its
 * consignmentItems array mapped to ConsignmentItem objects.
 */
package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

/**
 * end and description stay raw strings, because nothing here parses or validates them.
 */
data class TransportOrder(
    @SerializedName("name1")
    val name1: String,

    @SerializedName("externalNumber")
    val externalNumber: String,

    @SerializedName("consignmentItems")
    val consignmentItems: List<ConsignmentItem>,

    @SerializedName("empfName1")
    val empfName1: String,

    @SerializedName("end")
    val end: String,

    @SerializedName("description")
    val description: String
)
