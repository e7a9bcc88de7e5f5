package com.ixletix.app

/** One country: ISO code, name, dial prefix (without '+'), and the
 *  national-number length rule (min..max digits after the dial code). */
data class Country(
    val iso: String,
    val name: String,
    val dial: String,
    val min: Int,
    val max: Int,
    val flag: String,
) {
    /**
     * Both bounds are inclusive: min 7 and max 10 accept 7 through 10 digits.
     */
    fun accepts(nationalDigits: Int) = nationalDigits in min..max
    /** A plausible example of the national number length, for placeholders. */
    val example: String get() = "0".repeat(min)
}
