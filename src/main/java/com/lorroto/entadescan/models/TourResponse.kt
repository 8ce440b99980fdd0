/*
 * Wraps a response whose JSON array under the key "tour" becomes the tours list.
 */
package com.lorroto.entadescan.models

import com.google.gson.annotations.SerializedName

data class TourResponse(
    @SerializedName("tour")
    val tours: List<Tour>
)
