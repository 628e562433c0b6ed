/*
 * Records each SIM state change broadcast as a timestamped entry in app-private shared
 * preferences, then hands the whole stored history to registered listeners. The receiver keeps
 * only SIM_STATE_CHANGED intents, builds an entry from the "ss" extra and the current time, and on
 * an IO coroutine saves it through the synchronized writer. It then sends the list that the writer
 * returns to each listener on the main thread. The reader parses the same stored strings back into
 * entries, newest first.
 */
package com.prirador.tesseract.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.edit

import com.prirador.tesseract.SimStateEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val PREF_NAME = "prirador_shared_pref_store"
const val SIM_EJECTION_ENTRY_KEY = "prirador_sim_ejection_states_time_key_94"

// Entries are stored as "state-transactionTime" strings.
fun getSavedSimEjectionEntries(context: Context): List<SimStateEntry> {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val entries = prefs.getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet()) ?: emptySet()
    val parsed = entries.mapNotNull { raw ->
        val parts = raw.split("-")
        // A state that contains "-" splits into more than two parts and is dropped. An empty state
        // stored as "-1234" splits into "" and "1234", so it still parses, with state "" and time
        // 1234.
        if (parts.size == 2) {
            val transactionTime = parts[1].toLongOrNull() ?: return@mapNotNull null
            SimStateEntry(state = parts[0], transactionTime = transactionTime)
        } else {
            null
        }
    }
    // Sorting only matters when there are at least two entries. Reads are newest first, unlike the
    // list the writer returns.
    if (parsed.size > 1) return parsed.sortedByDescending { it.transactionTime }
    return parsed
}

/**
 * Puts the new entry first and rewrites the whole set. Identical "state-time" strings collapse
 * into one. The returned list keeps the new entry at the head, and the older entries that follow
 * are in set order, not sorted. Synchronized, so that concurrent saves don't drop each other's
 * entries.
 */
@Synchronized
private fun saveSimEjectionStateEntry(context: Context, entry: SimStateEntry): List<SimStateEntry> {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val existing = prefs.getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet()) ?: emptySet()
    val entries = mutableListOf(entry)
    entries.addAll(existing.mapNotNull { raw ->
        val parts = raw.split("-")
        if (parts.size == 2) {
            SimStateEntry(state = parts[0], transactionTime = parts[1].toLongOrNull() ?: return@mapNotNull null)
        } else {
            null
        }
    })

    // Each new entry carries the current millisecond, so a duplicate collapses only if the same
    // state repeats within that millisecond.
    val stringSet = entries.map { "${it.state}-${it.transactionTime}" }.toSet()
    prefs.edit { putStringSet(SIM_EJECTION_ENTRY_KEY, stringSet) }
    return entries
}

internal class PriradorSimStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        // A null intent gives a null action, so it also returns here.
        if (action != "android.intent.action.SIM_STATE_CHANGED") return

        val extras = intent.extras ?: return

        if (context == null) return

        // The save and the listener calls run in a fresh scope after onReceive has returned.
        CoroutineScope(Dispatchers.IO).launch {
            // A missing "ss" extra is stored as an empty state, which the reader still accepts.
            val state = extras.getString("ss") ?: ""
            val entry = SimStateEntry(
                state = state,
                transactionTime = System.currentTimeMillis()
            )
            val entries = saveSimEjectionStateEntry(context, entry)

            PriradorSimStateReceiverApi.getSimStateChangeListeners().forEach { listener ->
                launch(Dispatchers.Main) {
                    listener(entries)
                }
            }

            Log.d("TESSERACT", "Sim state receiver called with state: $state at ${System.currentTimeMillis()}")
        }
    }
}
