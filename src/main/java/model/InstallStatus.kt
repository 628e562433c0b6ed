/*
 * Each entry holds Play's integer for that install status, so raw status values from Play can be
 * turned into an enum and back.
 */
package model

import com.google.android.play.core.install.model.InstallStatus as PlayInstallStatus

/**
 * Play's install status values as an enum.
 */
enum class InstallStatus(val value: Int) {
    UNKNOWN(PlayInstallStatus.UNKNOWN),
    PENDING(PlayInstallStatus.PENDING),
    DOWNLOADING(PlayInstallStatus.DOWNLOADING),
    DOWNLOADED(PlayInstallStatus.DOWNLOADED),
    INSTALLING(PlayInstallStatus.INSTALLING),
    INSTALLED(PlayInstallStatus.INSTALLED),
    FAILED(PlayInstallStatus.FAILED),
    CANCELED(PlayInstallStatus.CANCELED);

    companion object {
        /**
         * Searches the entries in order for a matching integer; any value that no entry has
         * becomes UNKNOWN instead of throwing.
         */
        fun fromValue(value: Int): InstallStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
