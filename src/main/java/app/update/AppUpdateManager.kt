package app.update

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType as PlayAppUpdateType
import com.google.android.play.core.install.model.InstallStatus as PlayInstallStatus
import com.google.android.play.core.install.model.UpdateAvailability as PlayUpdateAvailability
import model.AppUpdateCancelledException
import model.AppUpdateInProgressException
import model.AppUpdateNotAllowedException
import model.AppUpdateNotAvailableException
import model.InstallStateInfo
import model.InstallStatus
import model.InvalidUpdateTypeException
import model.UpdateAvailability
import model.UpdateType
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A coroutine wrapper for Play In-App Updates.
 */
class AppUpdateManager(context: Context) {

    private val appUpdateManager = AppUpdateManagerFactory.create(context)

    /**
     * Null until a flow has started on this instance. It is held only in memory and is not reset
     * when the update finishes.
     */
    private var updateType: UpdateType? = null

    private val job = SupervisorJob()
    /**
     * Main dispatcher, because resumeImmediateUpdate restarts the update flow against an activity
     * from this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Fetches the current update info and hands it to [block]; a failure or cancellation
     * resumes [cont] with an exception instead.
     */
    private inline fun <T> onUpdateInfo(
        cont: CancellableContinuation<T>,
        crossinline block: (AppUpdateInfo) -> Unit
    ) {
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { block(it) }
            .addOnFailureListener { cont.resumeWithException(it) }
            .addOnCanceledListener { cont.resumeWithException(AppUpdateCancelledException()) }
    }

    /**
     * Installs an already downloaded update. It returns true only from the success listener;
     * failures and cancellation surface as exceptions.
     */
    suspend fun completeUpdate2(): Boolean = suspendCancellableCoroutine { cont ->
        appUpdateManager.completeUpdate()
            .addOnSuccessListener { cont.resume(true) }
            .addOnFailureListener { cont.resumeWithException(it) }
            .addOnCanceledListener { cont.resumeWithException(AppUpdateCancelledException()) }
    }

    /**
     * Returns an install state update in the form of [InstallStateInfo]
     *
     * @return Emits an install state whenever the download or install state of an update changes
     */
    fun installStateFlow(): Flow<InstallStateInfo> = callbackFlow {
        // The listener callback cannot suspend, so each state is sent from a coroutine launched in
        // the flow's producer scope.
        val listener = InstallStateUpdatedListener { state ->
            launch {
                send(
                    InstallStateInfo(
                        InstallStatus.fromValue(state.installStatus()),
                        state.bytesDownloaded(),
                        state.totalBytesToDownload(),
                        state.installErrorCode()
                    )
                )
            }
        }
        appUpdateManager.registerListener(listener)
        // Keeps the flow open until the collector cancels, then unregisters so the Play manager
        // stops holding this listener. callbackFlow also requires awaitClose, or it fails when the
        // block returns.
        awaitClose { appUpdateManager.unregisterListener(listener) }
    }

    /**
     * Returns the current availability of an update
     *
     * @return The current update availabilty in the form of [UpdateAvailability]
     */
    suspend fun getInstallStatus(): UpdateAvailability = suspendCancellableCoroutine { cont ->
        onUpdateInfo(cont) {
            // Resumes for every availability value, including no update, and never throws.
            cont.resume(UpdateAvailability.fromValue(it.updateAvailability()))
        }
    }


    /**
     * Returns the priority of an available update. If no update is available it throws a
     * [AppUpdateNotAvailableException]
     *
     * @return Update value
     */
    suspend fun getUpdatePriority(): Int = suspendCancellableCoroutine { cont ->
        onUpdateInfo(cont) {
            if (it.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                cont.resume(it.updatePriority())
            } else {
                cont.resumeWithException(AppUpdateNotAvailableException())
            }
        }
    }

    /**
     * Returns the number of days since the Play Store learned of the available update, or -1 if unknown.
     * If no update is available it throws a [AppUpdateNotAvailableException]
     *
     * @return Staleness in days
     */
    suspend fun getAvailableVersionCode(): Int = suspendCancellableCoroutine { cont ->
        onUpdateInfo(cont) {
            if (it.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                // A null staleness, when the store does not know the age, becomes -1. A 3-day-old
                // update returns 3.
                cont.resume(it.clientVersionStalenessDays() ?: -1)
            } else {
                cont.resumeWithException(AppUpdateNotAvailableException())
            }
        }
    }

    /**
     * Should be called in onResume of an activity to ensure user returns to an already existing immediate update
     * that's already in progress
     *
     * @param activity An instance of the user's activity
     */
    fun resumeImmediateUpdate(activity: Activity?) {
        if (activity == null)
            return

        // Only set by a successful startImmediateUpdate on this instance, so an update started
        // elsewhere or before this object existed is not resumed.
        if (updateType == UpdateType.IMMEDIATE) {
            appUpdateManager.appUpdateInfo.addOnSuccessListener {
                if (it.updateAvailability() == PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // Reopens the flow with this info directly: startImmediateUpdate refuses an
                    // update in progress. Errors are dropped because onResume has no caller to
                    // receive them.
                    scope.launch {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                it,
                                activity,
                                AppUpdateOptions.newBuilder(PlayAppUpdateType.IMMEDIATE).build(),
                                REQUEST_CODE_START_UPDATE_IMMEDIATE
                            )
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns if an update has been completely downloaded, if update is flexible, then the user needs to
     * call [completeUpdate2]
     *
     * @return Whether an update has been already downloaded and ready installation
     */
    suspend fun isUpdateDownloaded(): Boolean = suspendCancellableCoroutine { cont ->
        onUpdateInfo(cont) {
            // A finished download only counts while a developer-triggered update is in progress;
            // any other availability gives false.
            if (it.updateAvailability() == PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                cont.resume(it.installStatus() == PlayInstallStatus.DOWNLOADED)
            } else {
                cont.resume(false)
            }
        }
    }

    /**
     * Check if an update of a specific type is allowed
     *
     * @param type Type of update
     * @return Is an update of [type] allowed
     */
    suspend fun isUpdateTypeAllowed(type: UpdateType?): Boolean = suspendCancellableCoroutine { cont ->
        onUpdateInfo(cont) {
            // With no update available this returns false for any type, even null. An invalid type
            // only throws when an update exists.
            if (it.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                when (type) {
                    UpdateType.FLEXIBLE -> cont.resume(it.isUpdateTypeAllowed(PlayAppUpdateType.FLEXIBLE))
                    UpdateType.IMMEDIATE -> cont.resume(it.isUpdateTypeAllowed(PlayAppUpdateType.IMMEDIATE))
                    else -> cont.resumeWithException(InvalidUpdateTypeException())
                }
            } else {
                cont.resume(false)
            }
        }
    }

    /**
     * Starts the entire update flow for user approval, downloads the update only when user accepts. If
     * no update available it throws a [AppUpdateNotAvailableException]
     *
     * @param activity   An instance of the user's activity
     * @return Response indicating if the update flow started successfully or an exception occurred
     */
    suspend fun startFlexibleUpdate(activity: Activity): Boolean = suspendCancellableCoroutine { cont ->
        onUpdateInfo(cont) {
            if (it.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                if (it.isUpdateTypeAllowed(PlayAppUpdateType.FLEXIBLE)) {
                    try {
                        val result = appUpdateManager.startUpdateFlowForResult(
                            it,
                            activity,
                            AppUpdateOptions.newBuilder(PlayAppUpdateType.FLEXIBLE).build(),
                            REQUEST_CODE_START_UPDATE
                        )
                        // Recorded only after the flow starts without throwing, so a failed start
                        // keeps the previous type.
                        updateType = UpdateType.FLEXIBLE
                        cont.resume(result)
                    } catch (e: Exception) {
                        cont.resumeWithException(e)
                    }
                } else {
                    cont.resumeWithException(AppUpdateNotAllowedException())
                }
            } else {
                cont.resumeWithException(AppUpdateNotAvailableException())
            }
        }
    }

    /**
     * Starts the entire update flow for user approval, downloads and installs the update immediately. If no update
     * available it throws a [AppUpdateNotAvailableException]
     *
     * @param activity   An instance of the user's activity
     * @return Response indicating if the update flow started successfully or an exception occurred
     */
    suspend fun startImmediateUpdate(activity: Activity): Boolean = suspendCancellableCoroutine { cont ->
        onUpdateInfo(cont) {
            when (it.updateAvailability()) {
                PlayUpdateAvailability.UNKNOWN,
                PlayUpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                    cont.resumeWithException(AppUpdateNotAvailableException())
                }
                PlayUpdateAvailability.UPDATE_AVAILABLE -> {
                    if (it.isUpdateTypeAllowed(PlayAppUpdateType.IMMEDIATE)) {
                        try {
                            val result = appUpdateManager.startUpdateFlowForResult(
                                it,
                                activity,
                                AppUpdateOptions.newBuilder(PlayAppUpdateType.IMMEDIATE).build(),
                                REQUEST_CODE_START_UPDATE_IMMEDIATE
                            )
                            // Lets resumeImmediateUpdate reopen this flow when the activity comes
                            // back to the foreground.
                            updateType = UpdateType.IMMEDIATE
                            cont.resume(result)
                        } catch (e: Exception) {
                            cont.resumeWithException(e)
                        }
                    } else {
                        cont.resumeWithException(AppUpdateNotAllowedException())
                    }
                }
                PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    cont.resumeWithException(AppUpdateInProgressException())
                }
            }
        }
    }

    fun close() {
        // The scope is built on this job, so cancelling either stops coroutines launched by
        // resumeImmediateUpdate. Later launches on the scope do not run.
        job.cancel()
        scope.cancel()
    }

    companion object {

        /**
         * Separate codes let the activity's result handler tell a flexible flow from an immediate
         * one.
         */
        const val REQUEST_CODE_START_UPDATE = 125
        const val REQUEST_CODE_START_UPDATE_IMMEDIATE = 126

    }
}
