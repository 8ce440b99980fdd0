/*
 * Four shipment states; their ordinals follow declaration order, starting with PENDING at 0.
 */
package com.lorroto.entadescan.models

enum class ShipmentStatus {
    PENDING,
    RECEIVED,
    DAMAGED,
    MISSING
}
