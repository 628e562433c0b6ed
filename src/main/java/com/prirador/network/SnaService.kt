package com.prirador.network

import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

internal interface SnaService {
    /**
     * Fetches the whole URL given, whatever the base URL of the service.
     */
    @GET
    suspend fun requestSna(@Url url: String): Response<JSONObject>
}
