package com.prirador.utils

import android.util.Log

object Utility {
    /**
     * Turns on the network body logging and the warm-up results in the log.
     */
    var debugLogging = false

    fun debugLog(message: String) {
        Log.d("PRIRADOR", message)
    }

    fun debugLog(throwable: Throwable) {
        Log.d("PRIRADOR", throwable.message ?: "", throwable)
    }
}
