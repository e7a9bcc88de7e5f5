/*
 * Pairs one contact's identity and photo with its scoring fields; data-class equality compares all
 * of them.
 */
package com.ixletix.app

import android.net.Uri

data class ContactCard(val name: String, val phone: String, val hash: String, val photoUri: Uri?, val photoLowRes: Boolean, val affinity: Float, val guessedGender: String, val genderCertain: Boolean, val age: Int?, val workPenalty: Float, val reason: String)
