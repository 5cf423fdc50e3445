/*
 * Exception carrying only a message, with no added fields or behavior.
 */
package com.meldatia.data

class ApiException(message: String) : Exception(message)
