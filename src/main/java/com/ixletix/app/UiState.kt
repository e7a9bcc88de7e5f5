/*
 * Holds one immutable snapshot of the app's screen state as a Kotlin data class, so each change
 * means a new instance, such as one made with the generated copy(), and equals compares every
 * field.
 */
package com.ixletix.app

/**
 * Every field has a default, so UiState() gives the starting state: Stage.Boot, not busy, no
 * error, empty deck and match lists, zero counts and no new match.
 */
data class UiState(
    val stage: Stage = Stage.Boot,
    val phone: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val otpSentTo: String? = null,
    val deck: List<Ranker.Scored> = emptyList(),
    val deckLoading: Boolean = false,
    val loadingPhase: String = "",
    val contactCount: Int = 0,
    val onAppCount: Int = 0,
    val matches: List<MatchRow> = emptyList(),
    val newMatch: ContactCard? = null,
    val canUndo: Boolean = false,
    val likesWaiting: Int = 0,
    val teaserDismissed: Boolean = false,
    val dps: Map<String, String> = emptyMap(),
    val ent: Entitlement = Entitlement(),
    val demo: ContactCard? = null,
    val demoPending: Boolean = false,
    val introDismissed: Boolean = false,
    val myBio: String = "",
    val myPhoto: String? = null,
    val myGender: String = "",
    val myPref: String = "a",
    val myAge: Int = 0,
    val myName: String = "",
    val vaultCode: String = "",
    val vaultSynced: Boolean = false,
)
