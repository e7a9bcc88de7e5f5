package com.ixletix.app

import android.net.Uri

/** One contact collected from the contacts provider. */
internal class Raw(val id: Long) {
    /**
     * Missing text fields stay empty strings rather than null.
     */
    var display = ""; var given = ""; var prefix = ""; var nickname = ""
    var numbers = mutableListOf<String>()
    /**
     * A photo counts as low-res unless it is marked otherwise.
     */
    var photo: Uri? = null; var photoLowRes = true
    var phoneTypes = mutableSetOf<Int>()
    var customRingtone = false
    var birthday: String? = null
    var company = ""       // work context
    var jobTitle = ""
    var note = ""
    var emailLocal = ""    // local part of an email address
    var relations = mutableListOf<Pair<Int, String>>()   // relation type codes + names
    var groups = mutableListOf<String>()                 // group titles
    var strequent = 0f
    var lastContacted = 0L
    var timesContacted = 0
    var starred = false
    var visible = true
}
