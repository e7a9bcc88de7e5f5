/*
 * Uploads an optional photo and saves the profile remotely, mirrors the fields into the local
 * store and UI state, then finishes first-run setup or rebuilds the deck.
 */
package com.ixletix.app

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.persistProfile(jpeg: ByteArray?, name: String, bio: String, gender: String, pref: String, age: Int) {
    if (jpeg != null) {
        // If this upload throws, nothing after it runs and the profile is not saved.
        val uploadedPhoto = api.uploadPhoto(jpeg)
        _ui.update { it.copy(myPhoto = uploadedPhoto) }
    }
    api.saveProfile(name, bio, gender, pref, age)
    // hasPhoto is true when a photo was sent now or myPhoto was already set.
    Analytics.track("profile_saved", "hasPhoto" to (jpeg != null || _ui.value.myPhoto != null), "bioLen" to bio.length, "gender" to gender, "pref" to pref, "age" to age, "firstRun" to (_ui.value.stage == Stage.ProfileSetup))
    store.gender = gender
    store.pref = pref
    store.age = age
    store.profileDone = true
    _ui.update { it.copy(myBio = bio, myGender = gender, myPref = pref, myAge = age, myName = name) }
    // On first run the profile setup leads straight to the home screen.
    if (_ui.value.stage == Stage.ProfileSetup) {
        _ui.update { it.copy(stage = Stage.Home) }
        refreshEverything()
    } else {
        rebuildDeck()
    }
}
