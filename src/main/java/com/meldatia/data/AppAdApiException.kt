package com.meldatia.data

/**
 * A reward service failure: the HTTP status, the service's error code (may be blank) and its message.
 */
class AppAdApiException(
    val statusCode: Int,
    val code: String,
    message: String,
) : Exception(message)
