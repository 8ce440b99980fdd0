package com.lorroto.entadescan

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class MainActivityLoadTourClosure1x6(
    private val activity: MainActivity,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
