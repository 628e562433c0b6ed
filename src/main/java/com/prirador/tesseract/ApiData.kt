package com.prirador.tesseract

/**
 * The result of a network call: the parsed data, or the error that stopped it.
 */
sealed class ApiData<out T> {
    data class Success<out T>(val data: T) : ApiData<T>()
    data class Error(val throwable: Throwable) : ApiData<Nothing>()
}
