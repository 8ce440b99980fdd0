/*
 * Shows a list of shipments in a RecyclerView, one row per ShipmentItem, and passes row taps to a
 * callback supplied by the caller. The adapter holds the current list, which updateShipments
 * replaces as a whole. onCreateViewHolder inflates item_shipment and gives the callback to each
 * holder. onBindViewHolder hands the item at the position to bind, which fills four text views and
 * sets the status badge's text and colour from the shipment status.
 */
package com.lorroto.entadescan.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorroto.entadescan.R
import com.lorroto.entadescan.models.ShipmentItem

class ShipmentsAdapter(
    private val onShipmentClick: (ShipmentItem) -> Unit
) : RecyclerView.Adapter<ShipmentsAdapter.ShipmentViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until updateShipments is first called.
     */
    private var shipments = listOf<ShipmentItem>()

    /**
     * The given list is stored as is, not copied, so later changes the caller makes to it appear
     * only after another notify.
     */
    fun updateShipments(newShipments: List<ShipmentItem>) {
        shipments = newShipments
        // The whole list is swapped, so every visible row is rebound without item animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShipmentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_shipment, parent, false)
        // The callback is fixed when the holder is created; the shipment it receives comes from
        // the latest bind.
        return ShipmentViewHolder(view, onShipmentClick)
    }

    override fun onBindViewHolder(holder: ShipmentViewHolder, position: Int) {
        // Position runs from 0 to shipments.size - 1.
        holder.bind(shipments[position])
    }

    override fun getItemCount(): Int = shipments.size

    class ShipmentViewHolder(
        itemView: View,
        private val onShipmentClick: (ShipmentItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * The views are looked up once per holder and reused across binds, since RecyclerView
         * recycles holders for other positions.
         */
        private val orderNameTextView: TextView = itemView.findViewById(R.id.orderNameTextView)
        private val externalNumberTextView: TextView = itemView.findViewById(R.id.externalNumberTextView)
        private val itemsCountTextView: TextView = itemView.findViewById(R.id.itemsCountTextView)
        private val statusTextView: TextView = itemView.findViewById(R.id.statusTextView)

        fun bind(shipment: ShipmentItem) {
            orderNameTextView.text = shipment.orderName
            externalNumberTextView.text = shipment.externalNumber
            // The count is converted so the number itself is shown as text.
            itemsCountTextView.text = shipment.itemCount.toString()

            // Status with color
            when (shipment.status) {
                // Each branch sets both the label and the tint, so a recycled row never keeps the
                // badge of the shipment it showed before.
                com.lorroto.entadescan.models.ShipmentStatus.PENDING -> {
                    statusTextView.text = itemView.context.getString(R.string.status_pending)
                    statusTextView.backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(itemView.context, R.color.status_pending)
                }
                com.lorroto.entadescan.models.ShipmentStatus.RECEIVED -> {
                    statusTextView.text = itemView.context.getString(R.string.status_received)
                    statusTextView.backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(itemView.context, R.color.status_received)
                }
                com.lorroto.entadescan.models.ShipmentStatus.DAMAGED -> {
                    statusTextView.text = "Beschädigt"
                    statusTextView.backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(itemView.context, R.color.status_damaged)
                }
                com.lorroto.entadescan.models.ShipmentStatus.MISSING -> {
                    statusTextView.text = "Fehlend"
                    statusTextView.backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(itemView.context, R.color.status_missing)
                }
            }

            // The listener is set again on every bind so the lambda captures the shipment now
            // shown, not the one from an earlier position.
            itemView.setOnClickListener {
                onShipmentClick(shipment)
            }
        }
    }
}
