package com.lorroto.entadescan.models

/**
 * One shipment (transport order) as shown in the shipments list
 */
data class ShipmentItem(
    val orderName: String,
    val externalNumber: String,
    val itemCount: Int,
    val status: ShipmentStatus
)
