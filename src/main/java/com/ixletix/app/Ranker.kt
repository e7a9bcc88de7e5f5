package com.ixletix.app

import kotlin.math.abs

/**
 * On-device ranking of contact cards for the swipe feed.
 */
object Ranker {

    /**
     * profile is null when the profiles map has no entry for the card's hash.
     */
    data class Scored(val card: ContactCard, val profile: Profile?, val score: Float)

    /**
     * @param myGender  this list-owner's own gender, "" if unknown
     * @param myPref    who the list-owner wants to see ("a" = everyone)
     * @param myAge     list-owner's own age, used for the age-compatibility term
     * @param seen      hashes already swiped/matched, excluded from the feed
     */
    fun rank(
        cards: List<ContactCard>,
        profiles: Map<String, Profile>,
        myGender: String,
        myPref: String,
        myAge: Int?,
        seen: Set<String>
    ): List<Scored> = cards
        .asSequence()
        .filter { it.hash !in seen }
        .map { c ->
            val p = profiles[c.hash]
            // effective gender: self-declared profile gender, else the card's guess
            val gender = p?.gender?.takeIf { it.isNotBlank() } ?: c.guessedGender
            // Scoring uses the effective gender, so a declared profile gender overrides the card's
            // guess.
            Scored(c, p, score(c, p, gender, myGender, myPref, myAge))
        }
        .filter { it.score > Float.NEGATIVE_INFINITY }
        .sortedByDescending { it.score }
        .toList()

    private fun score(
        c: ContactCard, p: Profile?, theirGender: String,
        myGender: String, myPref: String, myAge: Int?
    ): Float {
        // Mutual hard preference: if they declared one, my gender must satisfy it.
        if (p != null && myGender.isNotBlank() && p.pref != "a" && p.pref != myGender) {
            // Negative infinity is the exclusion signal: rank drops every such score before
            // sorting.
            return Float.NEGATIVE_INFINITY
        }

        // My hard preference. A gender-certain card or a self-declared profile gender
        // is excluded when it doesn't fit; an uncertain guess still flows (penalized below).
        if (myPref != "a" && theirGender.isNotBlank() && theirGender != myPref) {
            // A certain or declared mismatch is removed here, so only an uncertain guess reaches
            // the -4.0 term below.
            if (c.genderCertain) return Float.NEGATIVE_INFINITY
            if (p != null && p.gender.isNotBlank()) return Float.NEGATIVE_INFINITY
        }

        var s = 0f
        // gender alignment
        s += when {
            // With "a" a card with no profile, no photo and no age scores 1.0 plus affinity, name
            // and work terms.
            myPref == "a" -> 1.0f       // every gender is in scope — flat tie for all
            theirGender.isBlank() -> -1.0f   // unknown gender in a one-gender feed
            theirGender != myPref -> -4.0f   // guessed mismatch: below all real fits
            // a declared or certain fit ranks above a guessed fit
            p?.gender?.isNotBlank() == true || c.genderCertain -> 8.0f
            else -> 6.0f
        }

        // photo signal: profile photo > high-res contact photo > low-res contact photo
        if (p?.photo != null) {
            s += 3.0f
        } else if (c.photoUri != null && !c.photoLowRes) {
            s += 2.0f
        } else if (c.photoUri != null) {
            s += 0.8f
        }
        // has a profile on the app
        if (p != null) s += 2.0f

        // Has an about-me card? A little more signal.
        if (p?.bio.isNullOrBlank().not()) s += 0.5f

        // Affinity counts double: 0.5 adds 1.0, the same as a 1 to 3 year age gap.
        s += c.affinity * 2.0f

        // age compatibility by absolute distance in years
        val other = c.age
        if (myAge != null && other != null) {
            // Example: ages 30 and 38 give d = 8, which falls in the 8 to 12 band and adds
            // nothing.
            val d = abs(myAge - other)
            s += when {
                d <= 3 -> 1.0f
                d <= 7 -> 0.6f
                d <= 12 -> 0.0f
                d <= 20 -> -0.7f
                else -> -1.5f
            }
        }

        // Work-context penalty
        s -= c.workPenalty

        // a first+last name gets a small bonus
        if (c.name.trim().contains(' ')) s += 0.3f

        // Example with pref "a", a profile with photo and bio: 1.0 + 3.0 + 2.0 + 0.5 = 6.5 before
        // the remaining terms.
        return s
    }
}
