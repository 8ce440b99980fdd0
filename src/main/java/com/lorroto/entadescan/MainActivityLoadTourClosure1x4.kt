package com.lorroto.entadescan

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class MainActivityLoadTourClosure1x4(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        activity.displayTourInfo()
        activity.updateShipmentsList()
        Toast.makeText(activity, R.string.tour_loaded_success, Toast.LENGTH_SHORT).show()
        
        // Blockiere Fokus auf Touren-Nummer-Eingabefeld
        activity.binding.tourNumberEditText.apply {
            isFocusable = false
            isFocusableInTouchMode = false
            isCursorVisible = false
        }
        
        // Setze Fokus auf SSCC-Eingabefeld mit kurzer Verzögerung
        return activity.binding.ssccEditText.post {
            activity.binding.ssccEditText.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                isCursorVisible = true
                requestFocus()
            }
        }
    }
}
