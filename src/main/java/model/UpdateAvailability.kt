/*
 * Each entry holds Play's integer for that availability, so the raw value from Play's update info
 * can be turned into an enum and back.
 */
package model

import com.google.android.play.core.install.model.UpdateAvailability as PlayUpdateAvailability

/**
 * Play's update availability values as an enum.
 */
enum class UpdateAvailability(val value: Int) {
    UNKNOWN(PlayUpdateAvailability.UNKNOWN),
    UPDATE_NOT_AVAILABLE(PlayUpdateAvailability.UPDATE_NOT_AVAILABLE),
    UPDATE_AVAILABLE(PlayUpdateAvailability.UPDATE_AVAILABLE),
    DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS(PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);

    companion object {
        /**
         * Searches the entries for a matching integer; any value that no entry has becomes UNKNOWN
         * instead of throwing.
         */
        fun fromValue(value: Int): UpdateAvailability = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
