/*
 * Tests the repository's event push, SNA fetches, cellular routing and warm-up against two
 * MockWebServer instances: one serves HTTPS for events, the other plain HTTP for SNA URLs.
 * Callback variants are turned into return values by result, which drives the main looper until
 * the callback fires. Cellular cases call the repository, then answer the single network callback
 * it registers through Robolectric's ConnectivityManager shadow. They answer either with a shadow
 * Network whose socket factory counts sockets, or with onUnavailable. A class-level setup replaces
 * the JVM trust store so that the events server's certificate is accepted.
 */
package com.prirador.network

import android.content.Context
import android.net.ConnectivityManager
import com.prirador.awaitOnMain
import com.prirador.tesseract.ApiData
import com.prirador.tesseract.ApiException
import com.prirador.utils.Utility
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.SocketFactory

@RunWith(RobolectricTestRunner::class)
class PriradorRepositoryTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val events = MockWebServer()
    private val sna = MockWebServer()

    /** Counts the sockets that OkHttp takes from the cellular network. */
    private class CountingSocketFactory : SocketFactory() {
        // Only the no-argument form increments this; it returns an unconnected socket. A count
        // above zero shows that requests went through this factory.
        var created = 0
        override fun createSocket() = Socket().also { created++ }
        override fun createSocket(host: String?, port: Int): Socket = TODO()
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket = TODO()
        override fun createSocket(host: InetAddress?, port: Int): Socket = TODO()
        override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int): Socket = TODO()
    }

    @Before
    fun startServers() {
        events.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        events.start(InetAddress.getByName("127.0.0.1"), 443)
        sna.start()
    }

    @After
    fun stopServers() {
        events.shutdown()
        sna.shutdown()
        // debugLogging lives on a global object, so the warm-up test's setting is reset here for
        // later tests.
        Utility.debugLogging = false
    }

    private fun ok(body: String) = MockResponse().setBody(body)

    private fun <T> result(start: ((ApiData<T>) -> Unit) -> Unit): ApiData<T> {
        var result: ApiData<T>? = null
        // start receives the callback, and the value it delivers ends the wait below.
        start { result = it }
        awaitOnMain { result != null }
        return result!!
    }

    /**
     * Sockets opened through this Network come from factory, which lets a test tell whether a
     * request used it.
     */
    private fun cellularNetwork(factory: SocketFactory) = ShadowNetwork.newInstance(7).also {
        shadowOf(it).setSocketFactory(factory)
    }

    @Test
    fun eventsArePushedToTheEventsApiAndAnyAnswerIsSuccess() {
        // The first answer is 500 and the rest are 204, yet all three pushes below expect
        // Success(null), so the status code does not decide the result.
        repeat(3) { events.enqueue(MockResponse().setResponseCode(if (it == 0) 500 else 204)) }

        assertEquals(ApiData.Success(null), runBlocking { PriradorRepository.pushEvent(mapOf("event" to "open")) })
        assertEquals(ApiData.Success(null), result { PriradorRepository.pushEventAsync(mapOf("event" to "tap"), it) })
        // The third form takes a lambda that builds the map instead of the map itself.
        assertEquals(ApiData.Success(null), result { PriradorRepository.pushEventAsync({ mapOf("event" to "close") }, it) })

        val sent = List(3) { events.takeRequest() }
        // Every push is a POST to the root path, and each map arrives as a JSON object, in call
        // order.
        assertEquals(listOf("POST /"), sent.map { "${it.method} ${it.path}" }.distinct())
        assertEquals(listOf("open", "tap", "close"), sent.map { JSONObject(it.body.readUtf8()).getString("event") })
    }

    @Test
    fun snaUrlsAreFetchedAndTheirJsonReturned() {
        sna.enqueue(ok("""{"status":"ok","code":7}"""))
        sna.enqueue(ok("""{"status":"async"}"""))

        // The full URL is fetched as given, query included, and the body comes back as a
        // JSONObject.
        val data = (runBlocking { PriradorRepository.requestSna(sna.url("/sna?id=1").toString()) } as ApiData.Success).data
        assertEquals("ok" to 7, data.getString("status") to data.getInt("code"))
        val async = result { PriradorRepository.requestSnaAsync(sna.url("/sna?id=2").toString(), it) }
        assertEquals("async", (async as ApiData.Success).data.getString("status"))
        assertEquals(listOf("/sna?id=1", "/sna?id=2"), List(2) { sna.takeRequest().path })
    }

    @Test
    fun nonOkAnswersAndFailedConnectionsAreErrors() {
        sna.enqueue(MockResponse().setResponseCode(403).setBody("""{"message":"denied"}"""))
        sna.enqueue(MockResponse().setResponseCode(502).setBody("bad gateway"))
        val url = sna.url("/sna").toString()

        val denied = (runBlocking { PriradorRepository.requestSna(url) } as ApiData.Error).throwable as ApiException
        // A JSON error body supplies the exception message and is kept as body, next to the 403
        // code.
        assertEquals(listOf<Any?>("denied", 403, "denied"), listOf(denied.message, denied.code, denied.body?.getString("message")))
        val badGateway = (runBlocking { PriradorRepository.requestSna(url) } as ApiData.Error).throwable as ApiException
        // A non-JSON body becomes the message itself, and body stays null.
        assertEquals(listOf<Any?>("bad gateway", 502, null), listOf(badGateway.message, badGateway.code, badGateway.body))

        // With both servers down, failed connections come back as ApiData.Error instead of
        // throwing.
        sna.shutdown()
        events.shutdown()
        assertTrue(runBlocking { PriradorRepository.requestSna(url) } is ApiData.Error)
        assertTrue(runBlocking { PriradorRepository.pushEvent(mapOf("event" to "lost")) } is ApiData.Error)
    }

    @Test
    fun snaOverCellularUsesTheCellularNetworksSockets() {
        sna.enqueue(ok("""{"status":"cellular"}"""))
        val factory = CountingSocketFactory()

        val data = result { callback ->
            PriradorRepository.requestSnaOnCellularNetwork(PriradorConnectivityManager(context), sna.url("/c").toString(), callback)
            // single() checks that exactly one network request was registered; onAvailable then
            // hands over the counting network.
            shadowOf(connectivity).networkCallbacks.single().onAvailable(cellularNetwork(factory))
        }
        assertEquals("cellular", (data as ApiData.Success).data.getString("status"))
        assertTrue(factory.created > 0)
    }

    @Test
    fun withoutACellularNetworkTheSnaRequestFailsWithCode58() {
        val error = result { callback ->
            PriradorRepository.requestSnaOnCellularNetwork(PriradorConnectivityManager(context), sna.url("/c").toString(), callback)
            shadowOf(connectivity).networkCallbacks.single().onUnavailable()
        }
        val exception = (error as ApiData.Error).throwable as ApiException
        // When Android reports no cellular network, the callback gets this message and code, and
        // no request reaches the server.
        assertEquals("Cellular network is not available" to 58, exception.message to exception.code)
        assertEquals(0, sna.requestCount)
    }

    @Test
    fun warmupRequestsEveryUrlOnCellularThenRecordsTheTimeAndLogsEachResult() {
        Utility.debugLogging = true
        sna.enqueue(ok("""{ "warm": 1 }"""))
        sna.enqueue(MockResponse().setResponseCode(500))
        val prefs = context.getSharedPreferences("warmup", Context.MODE_PRIVATE)
        val factory = CountingSocketFactory()

        // Two URLs are given: the first answers with JSON and the second with 500, so warm-up must
        // log one body and one ApiException.
        PriradorRepository.warmupSna(PriradorConnectivityManager(context), arrayOf(sna.url("/1").toString(), sna.url("/2").toString()), prefs)
        shadowOf(connectivity).networkCallbacks.single().onAvailable(cellularNetwork(factory))

        val logs = { ShadowLog.getLogsForTag("PRIRADOR") }
        // The logged text is the parsed JSON printed without spaces, not the raw response body.
        awaitOnMain { logs().any { it.msg == """{"warm":1}""" } && logs().any { it.throwable is ApiException } }
        // The completion time is stored under this key, and a value above zero shows that it was
        // written.
        assertTrue(prefs.getLong("prirador_url_cache_complete_time", 0) > 0)
        assertEquals(2, sna.requestCount)
        assertTrue(factory.created > 0)
    }

    companion object {
        /**
         * Shared by the server setup and the trust store, so the server presents the very
         * certificate the JVM trusts.
         */
        private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("events-api.example").build()

        /** The JVM trusts the events API stand-in's certificate before the first client is built. */
        @BeforeClass
        @JvmStatic
        fun trustTheEventsApiCertificate() {
            // The store holds only this certificate. Once it is set as the JVM trust store,
            // default TLS clients check servers against it instead of the usual CA list.
            val store = File.createTempFile("events-api", ".p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("events-api", certificate.certificate)
                store.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }
}
