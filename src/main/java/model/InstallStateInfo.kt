/*
 * Snapshot of one install step: its status, the download progress in bytes, and Play's error code.
 */
package model

data class InstallStateInfo(
    val status: InstallStatus,
    val bytesDownloaded: Long,
    val totalBytesToDownload: Long,
    val installErrorCode: Int
)
