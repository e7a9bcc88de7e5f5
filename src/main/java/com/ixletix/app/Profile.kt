/*
 * Immutable profile record; every field except hash has a default.
 */
package com.ixletix.app

data class Profile(
    val hash: String,
    val name: String = "",
    val bio: String = "",
    val photo: String? = null,
    val gender: String = "",
    val pref: String = "a",
    val age: Int = 0,
)
