/*
 * Tests the SIM state receiver and its API object: how SIM_STATE_CHANGED broadcasts are stored in
 * shared preferences, handed to listeners and read back. Broadcasts either go through the context,
 * so they reach the receiver declared for the app, or call onReceive directly. Each stored record
 * is a string whose text before the first dash is the state. The helpers use that text to check
 * what was kept.
 */
package com.prirador.tesseract.sim

import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import com.prirador.awaitOnMain
import com.prirador.tesseract.SimStateEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PriradorSimStateReceiverTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads the raw records straight from preferences, without the API's parsing.
     */
    private fun storedRecords() = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet())!!

    private fun simStateChanged(state: String) =
        Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state)

    @Test
    fun broadcastsReachTheManifestReceiverAreStoredAndHandedToBothListeners() {
        val strong = mutableListOf<List<SimStateEntry>>()
        val weak = mutableListOf<List<SimStateEntry>>()
        // Held in a local variable so the weak listener stays reachable for the whole test.
        val weakListener: (List<SimStateEntry>) -> Unit = { weak.add(it) }
        PriradorSimStateReceiverApi.setSimStateChangeListener { strong.add(it) }
        PriradorSimStateReceiverApi.setWeakSimStateChangeListener(weakListener)

        context.sendBroadcast(simStateChanged("ABSENT"))
        awaitOnMain { strong.size == 1 && weak.size == 1 }
        context.sendBroadcast(simStateChanged("READY"))
        awaitOnMain { strong.size == 2 && weak.size == 2 }

        // Each call hands over every stored entry, newest first, so the second call lists READY
        // before ABSENT.
        assertEquals(listOf("READY", "ABSENT"), strong[1].map { it.state })
        assertEquals(strong, weak)
        assertEquals(setOf("ABSENT", "READY"), storedRecords().map { it.substringBefore("-") }.toSet())
    }

    @Test
    fun broadcastsArrivingTogetherAreAllStored() {
        var calls = 0
        PriradorSimStateReceiverApi.setSimStateChangeListener { calls++ }
        val states = (1..40).map { "STATE$it" }
        // Forty direct calls in a row; every state must end up stored, and the listener must run
        // once per call.
        states.forEach { PriradorSimStateReceiver().onReceive(context, simStateChanged(it)) }
        awaitOnMain { calls == states.size }
        assertEquals(states.toSet(), storedRecords().map { it.substringBefore("-") }.toSet())
    }

    @Test
    fun savedEntriesComeNewestFirstWithoutUnreadableRecords() {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit {
            // "NOT-READY-400" and "LOADED-x" are left out, "-200" is kept with an empty state, and
            // the rest are sorted by time, newest first.
            putStringSet(SIM_EJECTION_ENTRY_KEY, setOf("ABSENT-100", "READY-300", "NOT-READY-400", "LOADED-x", "-200"))
        }
        assertEquals(
            listOf(SimStateEntry("READY", 300), SimStateEntry("", 200), SimStateEntry("ABSENT", 100)),
            PriradorSimStateReceiverApi.savedEjectedSimEntries(context)
        )
    }

    @Test
    fun otherActionsAndBroadcastsWithoutExtrasRecordNothing() {
        val calls = mutableListOf<List<SimStateEntry>>()
        PriradorSimStateReceiverApi.setSimStateChangeListener { calls.add(it) }
        // A different action and a missing "ss" extra are both ignored, so only the READY
        // broadcast is stored and reported.
        PriradorSimStateReceiver().onReceive(context, Intent("android.intent.action.AIRPLANE_MODE").putExtra("ss", "ABSENT"))
        PriradorSimStateReceiver().onReceive(context, Intent("android.intent.action.SIM_STATE_CHANGED"))

        context.sendBroadcast(simStateChanged("READY"))
        awaitOnMain { calls.size == 1 }
        assertEquals(listOf("READY"), storedRecords().map { it.substringBefore("-") })
    }
}
