package com.prirador.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface EventService {
    /**
     * Posts the event as a JSON object to the events API's base URL.
     */
    @POST(".")
    suspend fun pushEvent(@Body event: Map<String, String>): Response<Void>
}
