package com.prirador.tesseract

import org.json.JSONObject

/**
 * A failed call, with the HTTP code and the JSON error body when the server sent them.
 */
class ApiException(
    message: String,
    val code: Int? = null,
    val body: JSONObject? = null
) : Exception(message)
