// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks. It answers the ContactsContract queries Contacts.read makes from a sample set, stubs/contacts.json.
package com.ixletix.app.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric

class ContactsStub : ContentProvider() {
    /** The sample set, {"contacts": [...]}; a test may put its own here. */
    var data = """{"contacts": []}"""
    /** Folder that photo paths in [data] are relative to. */
    var dir = File("stubs")

    override fun onCreate() = true

    /** Rows for the URI, with the projection's columns (unknown ones null); selection is not used. */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        // Selection, its arguments and the sort order are all ignored, so every row for the URI
        // comes back in sample order, whereas the real provider filters and sorts by them.
        val people = JSONObject(data).items("contacts").map { it as JSONObject }
        val groups = people.flatMap { p -> p.items("groups").map { it.toString() } }.distinct() // row id = index + 1
        val rows: List<Map<String, Any?>> = when (uri) {
            Data.CONTENT_URI -> people.flatMap { dataRows(it, groups) }
            Contacts.CONTENT_URI -> people.map(::contactRow)
            // Starred first, then the often contacted, most first.
            Contacts.CONTENT_STREQUENT_URI -> (people.filter { it.optBoolean("starred") } +
                people.filter { !it.optBoolean("starred") && it.optInt("times") > 0 }
                    .sortedByDescending { it.optInt("times") }).map(::contactRow)
            Groups.CONTENT_URI -> groups.mapIndexed { i, t -> mapOf(Groups._ID to i + 1L, Groups.TITLE to t) }
            else -> emptyList()
        }
        val cols = projection ?: rows.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(cols).apply { rows.forEach { r -> addRow(cols.map { r[it] }) } }
    }

    /**
     * The real provider has returned 0 for these two columns since Android 10; here they carry the
     * sample's counts and days.
     */
    @Suppress("DEPRECATION") // TIMES_CONTACTED and LAST_TIME_CONTACTED
    private fun contactRow(c: JSONObject): Map<String, Any?> = mapOf(
        Contacts._ID to c.getLong("id"),
        Contacts.DISPLAY_NAME to c.optString("name"),
        Contacts.STARRED to if (c.optBoolean("starred")) 1 else 0,
        Contacts.TIMES_CONTACTED to c.optInt("times"),
        Contacts.LAST_TIME_CONTACTED to
            if (c.has("lastDays")) System.currentTimeMillis() - c.getLong("lastDays") * 86_400_000L else 0L,
        Contacts.CUSTOM_RINGTONE to c.optString("ringtone").ifEmpty { null },
        Contacts.IN_VISIBLE_GROUP to if (c.optBoolean("visible", true)) 1 else 0,
        Contacts.PHOTO_URI to c.optString("photo").ifEmpty { null }
            ?.let { Uri.fromFile(File(dir, it).absoluteFile).toString() },
        Contacts.PHOTO_FILE_ID to if (c.has("photo") && c.optBoolean("photoFull")) c.getLong("id") else null,
    )

    /** One Data row per name, nickname, phone, birthday, organisation, note, email, relation, group. */
    private fun dataRows(c: JSONObject, groups: List<String>): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        fun row(mime: String, d1: Any?, d2: Any? = null, d4: Any? = null) {
            out.add(mapOf(Data.CONTACT_ID to c.getLong("id"), Data.MIMETYPE to mime,
                Data.DATA1 to d1, Data.DATA2 to d2, Data.DATA4 to d4))
        }
        fun text(key: String) = c.optString(key).ifEmpty { null }
        row(StructuredName.CONTENT_ITEM_TYPE, text("name"), text("given"), text("prefix"))
        text("nickname")?.let { row(Nickname.CONTENT_ITEM_TYPE, it) }
        c.items("phones").forEach { val p = it as JSONArray; row(Phone.CONTENT_ITEM_TYPE, p.getString(0), p.getInt(1)) }
        text("birthday")?.let { row(Event.CONTENT_ITEM_TYPE, it, Event.TYPE_BIRTHDAY) }
        if (c.has("company") || c.has("title")) {
            row(Organization.CONTENT_ITEM_TYPE, text("company"), Organization.TYPE_WORK, text("title"))
        }
        text("note")?.let { row(Note.CONTENT_ITEM_TYPE, it) }
        text("email")?.let { row(Email.CONTENT_ITEM_TYPE, it, Email.TYPE_HOME) }
        c.items("relations").forEach { val r = it as JSONArray; row(Relation.CONTENT_ITEM_TYPE, r.getString(1), r.getInt(0)) }
        c.items("groups").forEach { row(GroupMembership.CONTENT_ITEM_TYPE, groups.indexOf(it.toString()) + 1L) }
        return out
    }

    private fun JSONObject.items(key: String): List<Any> =
        optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it) } }.orEmpty()

    /**
     * Unlike the real provider, which reports a MIME type for each of its URIs and stores inserts,
     * deletes and updates, this one gives null for the type and changes nothing on a write,
     * answering null or 0 rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** Registers the stand-in for com.android.contacts under Robolectric, loaded from [file]. */
        fun install(file: File = File("stubs/contacts.json")): ContactsStub =
            Robolectric.setupContentProvider(ContactsStub::class.java, ContactsContract.AUTHORITY).apply {
                data = file.readText()
                dir = file.absoluteFile.parentFile
            }
    }
}
