/*
 * Gson models for a consignment's list of SSCC entries, each read from its JSON code field.
 */
package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

data class ConsignmentItem(
    @SerializedName("ssccCurrents")
    val ssccCurrents: List<SsccCurrent>
)

data class SsccCurrent(
    @SerializedName("code")
    val code: String // SSCC barcode
)
