/*
 * Holds up to two SIM history listeners, one strongly referenced and one weakly referenced, which
 * the receiver calls after each save. It also exposes the stored entries to callers. The weak
 * listener drops out once its lambda is garbage collected.
 */
package com.prirador.tesseract.sim

import android.content.Context

import com.prirador.tesseract.SimStateEntry

import java.lang.ref.WeakReference

public object PriradorSimStateReceiverApi {
    private var onSimStateChange: ((List<SimStateEntry>) -> Unit)? = null
    private var wOnSimStateChange: WeakReference<(List<SimStateEntry>) -> Unit> = WeakReference(null)

    /**
     * Passing null clears the strong listener. The weak listener is left as it is.
     */
    public fun setSimStateChangeListener(onSimStateChange: ((List<SimStateEntry>) -> Unit)?) {
        this.onSimStateChange = onSimStateChange
    }

    /**
     * The caller must keep its own strong reference to the lambda, or it may be collected before
     * any broadcast arrives.
     */
    public fun setWeakSimStateChangeListener(listener: (List<SimStateEntry>) -> Unit) {
        wOnSimStateChange = WeakReference(listener)
    }

    /**
     * When both listeners are set, the strong one comes first.
     */
    internal fun getSimStateChangeListeners(): List<(List<SimStateEntry>) -> Unit> {
        return mutableListOf<(List<SimStateEntry>) -> Unit>().apply {
            onSimStateChange?.let { add(it) }
            wOnSimStateChange.get()?.let { add(it) }
        }
    }

    public fun savedEjectedSimEntries(context: Context): List<SimStateEntry> {
        return getSavedSimEjectionEntries(context)
    }
}
