package com.ixletix.app

/**
 * A stored match: a hash and a timestamp.
 */
data class MatchRow(val hash: String, val at: Long)
