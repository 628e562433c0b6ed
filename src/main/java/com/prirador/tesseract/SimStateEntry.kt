package com.prirador.tesseract

/**
 * A SIM state from a SIM_STATE_CHANGED broadcast and the time, in milliseconds, it was recorded.
 */
data class SimStateEntry(val state: String, val transactionTime: Long)
