package com.ixletix.app

/**
 * Pairs a numeric code with a message that is never null.
 */
class ApiException(val code: Int, override val message: String) : Exception(message)
