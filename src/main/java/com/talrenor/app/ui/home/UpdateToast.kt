package com.talrenor.app.ui.home

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

/** Shows a toast whenever the channel list has been refreshed. */
internal class UpdateToast(
    private val context: Context,
) : FlowCollector<Unit> {
    /**
     * Every emission shows one short toast; Toast requires a thread with a Looper.
     */
    override suspend fun emit(value: Unit) {
        Toast.makeText(
            context,
            "Canales actualizados",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
