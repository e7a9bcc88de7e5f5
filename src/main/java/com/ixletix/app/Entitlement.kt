package com.ixletix.app

/** Swipe-quota entitlement. */
data class Entitlement(
    val free: Int = 100,
    val purchased: Int = 0,
    val used: Int = 0,
    val remaining: Int = 0,
    val exhausted: Boolean = false,
    val packSwipes: Int = 1000,
    /** The pack's price in paise (rupees x 100). */
    val packPaise: Int = 49900,
) {
    /**
     * The stored remaining is not derived from this; the defaults give 100.
     */
    val allowance: Int get() = free + purchased
}
