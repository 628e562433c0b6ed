/*
 * Wraps Retrofit calls for pushing events and requesting "sna" URLs, turning each outcome into an
 * ApiData result. Every request runs through makeConnection or makeConnectionForRawResponse, which
 * launch the call on an IO coroutine, catch thrown exceptions with a CoroutineExceptionHandler and
 * wait for the job. parseResponse then maps HTTP status codes to Success or Error. Services are
 * created lazily through build and getClient from one shared base OkHttpClient. The cellular
 * variants get a Network from PriradorConnectivityManager and build a fresh service whose sockets
 * are bound to that network.
 */
package com.prirador.network

import android.content.SharedPreferences
import android.net.Network
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.prirador.tesseract.ApiData
import com.prirador.tesseract.ApiException
import com.prirador.utils.Utility
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal object PriradorRepository {

    /**
     * Base client: getClient derives each per-service client from it with newBuilder, so they
     * share its connection pool and dispatcher.
     */
    private val mOkHttpClient = OkHttpClient()

    /**
     * debug defaults to true, so the body-logging interceptor is added unless the caller passes
     * false, as the event service does.
     */
    private fun build(baseUrl: String, network: Network? = null, debug: Boolean = true): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            // Gson can't build an org.json JSONObject by reflection, so the body is parsed by JSONObject.
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().registerTypeAdapter(
                JSONObject::class.java, JsonDeserializer { json, _, _ -> JSONObject(json.toString()) }).create()))
            .client(getClient(network, debug))
            .build()

    /**
     * If the call throws, the handler records an Error; otherwise the parsed result is stored, so
     * after join apiResult holds one of the two, which the !! relies on.
     */
    private suspend fun <T> makeConnection(dataCallback: suspend () -> Response<T>) = run {
        var apiResult: ApiData<T>? = null
        // handle exceptions
        val errorHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
            apiResult = ApiData.Error(ApiException(throwable.message ?: ""))
        }
        // A new scope keeps the call out of the caller's job tree, so a failure such as a 30 s
        // timeout reaches errorHandler as an Error instead of propagating to the caller.
        val connectionJob = CoroutineScope(Dispatchers.IO + errorHandler).launch {
            apiResult = parseResponse(dataCallback())
        }
        connectionJob.join()
        apiResult!!
    }

    /**
     * Unlike makeConnection, any HTTP response, including 4xx or 5xx, becomes Success wrapping the
     * raw Response; only thrown exceptions become Error.
     */
    private suspend fun <T> makeConnectionForRawResponse(dataCallback: suspend () -> Response<T>) =
        run {
            var apiResult: ApiData<Response<T>>? = null
            // handle exceptions
            val errorHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
                apiResult = ApiData.Error(ApiException(throwable.message ?: ""))
            }
            val connectionJob = CoroutineScope(Dispatchers.IO + errorHandler).launch {
                apiResult = ApiData.Success(dataCallback())
            }
            connectionJob.join()
            apiResult!!
        }

    private fun <T> parseResponse(response: Response<T>): ApiData<T> {
        // Only exactly 200 counts as success: a 204 falls to the else branch and, with no error
        // body, becomes "error with no error body" with code 204.
        when (val responseCode = response.code()) {
            200 -> {
                val body = response.body()
                return if (body != null)
                    ApiData.Success(body)
                else
                    ApiData.Error(ApiException("No body error"))
            }
            else -> {
                // The error body is read once with string(). A 400 with {"message":"bad"} yields
                // ApiException("bad", 400, jObject), and a missing "message" gives an empty
                // string. Non-JSON text such as HTML fails to parse and is passed through raw with
                // the code.
                return response.errorBody()?.let { body ->
                    val bodyString = body.string()
                    try {
                        val jObject = JSONObject(bodyString)
                        val errorMessage = jObject.optString("message")
                        ApiData.Error(ApiException(errorMessage, responseCode, jObject))
                    } catch (ex: Exception) {
                        ApiData.Error(ApiException(bodyString, responseCode))
                    }
                } ?: ApiData.Error(ApiException("error with no error body", responseCode))
            }
        }
    }

    suspend fun pushEvent(map: Map<String, String>): ApiData<Void?> {
        // Because the raw variant is used, any HTTP status ends as Success(null); only exceptions
        // such as connection failures produce Error.
        return when (val data = makeConnectionForRawResponse { pushEventService.pushEvent(map) }) {
            is ApiData.Error -> ApiData.Error(data.throwable)
            is ApiData.Success -> ApiData.Success(null)
        }

    }

    fun pushEventAsync(map: Map<String, String>, apiCallback: (ApiData<Void?>) -> Unit): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            val data = pushEvent(map)
            // Hops to the main dispatcher so apiCallback runs on the main thread.
            launch(Dispatchers.Main) {
                apiCallback(data)
            }
        }
    }

    /**
     * Both the map-building callback and apiCallback run on the IO thread here, not on Main as in
     * the other overload.
     */
    fun pushEventAsync(callback: () -> Map<String, String>, apiCallback: (ApiData<Void?>) -> Unit): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            val event =  callback()
            val data = pushEvent(event)
            apiCallback(data)
        }
    }

    suspend fun requestSna(url: String) = run {
        // Uses the lazily built default snaService, which has no bound network, so the request
        // takes the system's default route.
        makeConnection { snaService.requestSna(url) }
    }

    fun requestSnaAsync(url: String, callback: (ApiData<JSONObject>) -> Unit): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            val result = requestSna(url)
            launch(Dispatchers.Main) {
                callback(result)
            }
        }
    }

    fun requestSnaOnCellularNetwork(
        connectivityManager: PriradorConnectivityManager,
        url: String,
        callback: (ApiData<JSONObject>) -> Unit
    ) {
        connectivityManager.requestNetwork { network ->
            if (network != null) {
                // Built per network callback because the socket factory belongs to that Network;
                // the lazy body runs on first use inside the IO coroutine.
                val snaService: SnaService by lazy {
                    build("http://sna.example/", network).create(SnaService::class.java)
                }
                CoroutineScope(Dispatchers.IO).launch {
                    val data =
                        makeConnection { snaService.requestSna(url) }
                    launch(Dispatchers.Main) {
                        callback(data)
                    }
                }
            } else {
                // Reported directly on whatever thread requestNetwork calls back on, with code 58.
                callback(
                    ApiData.Error(
                        ApiException(
                            "Cellular network is not available",
                            58
                        )
                    )
                )
            }
        }

    }

    fun warmupSna(
        connectivityManager: PriradorConnectivityManager,
        urls: Array<String>,
        sharedPref: SharedPreferences
    ) {
        connectivityManager.requestNetwork { network ->
            if (network != null) {
                val snaService: SnaService by lazy {
                    build("http://sna.example/", network).create(SnaService::class.java)
                }
                CoroutineScope(Dispatchers.IO).launch {
                    val start = System.currentTimeMillis()
                    // One concurrent request per URL; errors come back as ApiData.Error values, so
                    // awaiting collects every outcome in URL order.
                    val tasksJob = urls.map { url ->
                        async { makeConnection { snaService.requestSna(url) } }
                    }
                    val data =
                        tasksJob.map { it.await() }
                    // Written once all requests finish, whatever their results, so it records when
                    // the batch ended even if every URL failed.
                    with(sharedPref.edit()) {
                        putLong("prirador_url_cache_complete_time", System.currentTimeMillis())
                        apply()
                    }
                    if (Utility.debugLogging) {
                        val finished = System.currentTimeMillis()
                        // Elapsed milliseconds for the whole batch, e.g. start 1000 and finish
                        // 1450 log 450.
                        Utility.debugLog("warmup url diff: ${finished - start}")
                        data.forEach { apiData ->
                            when (apiData) {
                                is ApiData.Success -> {
                                    Utility.debugLog(apiData.data.toString())
                                }
                                is ApiData.Error -> {
                                    Utility.debugLog(apiData.throwable)
                                }
                            }
                        }
                    }
                }
            } else if (Utility.debugLogging) {
                Log.d("PRIRADOR", "Cellular network is not available")
            }
        }
    }

    private fun getClient(network: Network?, debug: Boolean): OkHttpClient {

        val okHttpClient = mOkHttpClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        // Full bodies are logged only when both the global flag and the per-service debug flag are
        // on.
        if (Utility.debugLogging && debug) {
            val logging = HttpLoggingInterceptor { Utility.debugLog(it) }
            logging.level = HttpLoggingInterceptor.Level.BODY
            okHttpClient.addInterceptor(logging)
        }
        network?.also {
            // Binding the socket factory makes every connection of this client go over the given
            // network rather than the default one.
            okHttpClient.socketFactory(it.socketFactory)
        }
        return okHttpClient.build()
    }

    /**
     * debug = false, so event payloads are never logged.
     */
    private val pushEventService: EventService by lazy {
        build(
            "https://events-api.example/",
            debug = false
        ).create(EventService::class.java)
    }

    /**
     * A null network leaves the default socket factory in place.
     */
    private val snaService: SnaService by lazy {
        build(
            "http://sna.example/", null
        ).create(SnaService::class.java)
    }

}
