/*
 * Tests the app update wrapper against Play's FakeAppUpdateManager: what update info it reports,
 * when flexible and immediate flows may start, resuming after close, and the install state flow. A
 * static mock of Play's factory returns a reflective proxy that forwards every call to the fake
 * and records the request code of each flow started. Suspending calls run through call, which
 * starts them unconfined and drives the main looper until they finish, because Play's task
 * listeners complete there. Each test sets the fake's state first, then acts on the wrapper and
 * checks both.
 */
package app.update

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateManager as PlayAppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.prirador.awaitOnMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.AppUpdateInProgressException
import model.AppUpdateNotAllowedException
import model.AppUpdateNotAvailableException
import model.InstallStateInfo
import model.InstallStatus
import model.InvalidUpdateTypeException
import model.UpdateAvailability
import model.UpdateType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val fake = FakeAppUpdateManager(activity)
    /**
     * Request codes passed to startUpdateFlowForResult, in call order; immediateFlowsStarted
     * counts them.
     */
    private val requestCodes = mutableListOf<Int>()

    /** Play's manager as the wrapper gets it: the fake, with the request code of each flow started. */
    private val play = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayAppUpdateManager::class.java)) { _, method, args ->
        if (method.name == "startUpdateFlowForResult") requestCodes.add(args.last() as Int)
        // Reflection passes null args for methods without parameters, so orEmpty is needed before
        // spreading them into the fake.
        method.invoke(fake, *args.orEmpty())
    } as PlayAppUpdateManager
    /**
     * This must be set up before updates is built below, because Kotlin runs property initializers
     * in declaration order. It is closed in releaseFactory because a static mock stays active on
     * its thread until it is closed.
     */
    private val factory = mockStatic(AppUpdateManagerFactory::class.java).apply {
        `when`<Any> { AppUpdateManagerFactory.create(any()) }.thenReturn(play)
    }
    private val updates = AppUpdateManager(activity)

    @After
    fun releaseFactory() = factory.close()

    /** Runs [block] on the main thread, driving the main looper where Play's listeners run. */
    private fun <T> call(block: suspend () -> T): Result<T> {
        var result: Result<T>? = null
        // With Unconfined, block runs on this thread up to its first suspension and resumes
        // wherever the awaited listener fires. runCatching stores a failure in the Result instead
        // of losing it inside the launched coroutine.
        CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { block() } }
        awaitOnMain { result != null }
        return result!!
    }

    /**
     * Gives the class of the thrown exception; the !! fails the test with a NullPointerException
     * if block succeeds.
     */
    private fun <T> failure(block: suspend () -> T) = call(block).exceptionOrNull()!!::class

    private fun immediateFlowsStarted() = requestCodes.count { it == AppUpdateManager.REQUEST_CODE_START_UPDATE_IMMEDIATE }

    private fun startImmediateAndAccept() {
        // Version code 2 is set with no type given, which the tests rely on to allow an immediate
        // flow.
        fake.setUpdateAvailable(2)
        assertTrue(call { updates.startImmediateUpdate(activity) }.getOrThrow())
        fake.userAcceptsUpdate()
        // After acceptance and the start of the download, the fake reports the immediate update as
        // in progress.
        fake.downloadStarts()
    }

    @Test
    fun updateInfo() {
        // Before any update is set, status queries and boolean checks answer normally, while
        // priority and version code throw.
        assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE, call { updates.getInstallStatus() }.getOrThrow())
        assertEquals(AppUpdateNotAvailableException::class, failure { updates.getUpdatePriority() })
        assertEquals(AppUpdateNotAvailableException::class, failure { updates.getAvailableVersionCode() })
        // With no update available, a null type gives false; once an update is available, the same
        // call throws InvalidUpdateTypeException.
        assertFalse(call { updates.isUpdateTypeAllowed(null) }.getOrThrow())
        assertFalse(call { updates.isUpdateDownloaded() }.getOrThrow())

        fake.setUpdateAvailable(2)
        fake.setUpdatePriority(4)
        assertEquals(UpdateAvailability.UPDATE_AVAILABLE, call { updates.getInstallStatus() }.getOrThrow())
        assertEquals(4, call { updates.getUpdatePriority() }.getOrThrow())
        // The returned value follows the fake's client staleness days: -1 while they are unset,
        // and 3 once they are set.
        assertEquals(-1, call { updates.getAvailableVersionCode() }.getOrThrow())
        fake.setClientVersionStalenessDays(3)
        assertEquals(3, call { updates.getAvailableVersionCode() }.getOrThrow())
        assertTrue(call { updates.isUpdateTypeAllowed(UpdateType.IMMEDIATE) }.getOrThrow())
        assertEquals(InvalidUpdateTypeException::class, failure { updates.isUpdateTypeAllowed(null) })

        startImmediateAndAccept()
        // Once the immediate flow is accepted and downloading, the status changes from
        // UPDATE_AVAILABLE to the developer-triggered in-progress value.
        assertEquals(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, call { updates.getInstallStatus() }.getOrThrow())
        assertFalse(call { updates.isUpdateDownloaded() }.getOrThrow())
    }

    @Test
    fun flexibleUpdateIsStartedOnlyWhenAvailableAndAllowed() {
        assertEquals(AppUpdateNotAvailableException::class, failure { updates.startFlexibleUpdate(activity) })
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        // Marking only IMMEDIATE as allowed makes the flexible request fail with not-allowed
        // rather than not-available.
        assertEquals(AppUpdateNotAllowedException::class, failure { updates.startFlexibleUpdate(activity) })

        fake.setUpdateAvailable(2)
        // With no type given to setUpdateAvailable, flexible is allowed too, so the flow starts
        // and the fake shows its confirmation dialog.
        assertTrue(call { updates.startFlexibleUpdate(activity) }.getOrThrow())
        assertTrue(fake.isConfirmationDialogVisible)
    }

    @Test
    fun immediateUpdateIsStartedOnlyWhenAvailableAllowedAndNotInProgress() {
        assertEquals(AppUpdateNotAvailableException::class, failure { updates.startImmediateUpdate(activity) })
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        assertEquals(AppUpdateNotAllowedException::class, failure { updates.startImmediateUpdate(activity) })

        startImmediateAndAccept()
        assertTrue(fake.isImmediateFlowVisible)
        // A second immediate start while the first is still in progress fails.
        assertEquals(AppUpdateInProgressException::class, failure { updates.startImmediateUpdate(activity) })
    }

    @Test
    fun resumingReopensTheImmediateFlowThatThisInstanceStarted() {
        startImmediateAndAccept()

        // This call does not suspend and reopens the flow asynchronously, so the test waits for a
        // second immediate request code.
        updates.resumeImmediateUpdate(activity)
        awaitOnMain { immediateFlowsStarted() == 2 }
    }

    @Test
    fun afterCloseResumingStartsNothing() {
        startImmediateAndAccept()
        // After close, resuming must not reopen the flow, so the count stays at the single start
        // from startImmediateAndAccept.
        updates.close()

        updates.resumeImmediateUpdate(activity)
        repeat(20) { awaitOnMain { true } }
        assertEquals(1, immediateFlowsStarted())
    }

    @Test
    fun installStatesFlowUntilTheCollectorStopsThenTheDownloadIsInstalled() {
        val states = mutableListOf<InstallStateInfo>()
        // Unconfined starts the collection at once, so it is already active before the flexible
        // flow begins.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { updates.installStateFlow().collect { states.add(it) } }
        fake.setUpdateAvailable(2)
        call { updates.startFlexibleUpdate(activity) }
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        // Cancelling stops the collection; only the three states reported before this point are
        // expected.
        collector.cancel()

        assertTrue(call { updates.isUpdateDownloaded() }.getOrThrow())
        assertTrue(call { updates.completeUpdate2() }.getOrThrow())
        assertTrue(fake.isInstallSplashScreenVisible)
        // No byte counts or error code are set on the fake here, so each snapshot carries zeros.
        assertEquals(
            listOf(InstallStatus.PENDING, InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED).map { InstallStateInfo(it, 0, 0, 0) },
            states
        )
    }
}
