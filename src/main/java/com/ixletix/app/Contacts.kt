package com.ixletix.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.Contacts as ContactsTable
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import java.security.MessageDigest
import java.util.Calendar

/** Lowercase hex SHA-256 of the UTF-8 string; a card's hash is sha256Hex(e164). */
internal fun sha256Hex(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/** Reads the phone's contacts into Raw and turns the people among them into cards. */
internal object Contacts {
    private const val DAY = 86_400_000L

    /** Every contact with its data rows; empty when the provider is missing or not permitted. */
    fun read(ctx: Context): List<Raw> = try {
        collect(ctx.contentResolver)
    } catch (e: SecurityException) {
        emptyList()
    }

    @Suppress("DEPRECATION") // TIMES_CONTACTED and LAST_TIME_CONTACTED
    private fun collect(cr: ContentResolver): List<Raw> {
        val groups = HashMap<Long, String>()
        cr.query(Groups.CONTENT_URI, arrayOf(Groups._ID, Groups.TITLE), null, null, null)?.use { c ->
            while (c.moveToNext()) groups[c.getLong(0)] = c.getString(1) ?: ""
        }
        val byId = LinkedHashMap<Long, Raw>()
        val projection = arrayOf(Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA4)
        val data = cr.query(Data.CONTENT_URI, projection, null, null, null) ?: return emptyList()
        data.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val r = byId.getOrPut(id) { Raw(id) }
                val d1 = c.getString(2) ?: ""
                val d4 = c.getString(4) ?: ""
                fun type() = c.getInt(3) // DATA2: the row's TYPE where the kind has one
                // The first row of a kind wins where the contact holds one value of it.
                when (c.getString(1)) {
                    StructuredName.CONTENT_ITEM_TYPE -> if (r.display.isEmpty()) {
                        r.display = d1; r.given = c.getString(3) ?: ""; r.prefix = d4
                    }
                    Nickname.CONTENT_ITEM_TYPE -> if (r.nickname.isEmpty()) r.nickname = d1
                    Phone.CONTENT_ITEM_TYPE -> if (d1.isNotBlank()) {
                        r.numbers.add(d1)
                        if (!c.isNull(3)) r.phoneTypes.add(type())
                    }
                    Event.CONTENT_ITEM_TYPE ->
                        if (type() == Event.TYPE_BIRTHDAY && r.birthday == null) r.birthday = d1
                    Organization.CONTENT_ITEM_TYPE -> if (r.company.isEmpty() && r.jobTitle.isEmpty()) {
                        r.company = d1; r.jobTitle = d4
                    }
                    Note.CONTENT_ITEM_TYPE -> if (r.note.isEmpty()) r.note = d1
                    Email.CONTENT_ITEM_TYPE -> if (r.emailLocal.isEmpty()) r.emailLocal = d1.substringBefore('@')
                    Relation.CONTENT_ITEM_TYPE -> r.relations.add(type() to d1)
                    GroupMembership.CONTENT_ITEM_TYPE -> groups[c.getLong(2)]?.let { r.groups.add(it) }
                }
            }
        }
        val cols = arrayOf(ContactsTable._ID, ContactsTable.DISPLAY_NAME, ContactsTable.STARRED,
            ContactsTable.TIMES_CONTACTED, ContactsTable.LAST_TIME_CONTACTED, ContactsTable.CUSTOM_RINGTONE,
            ContactsTable.IN_VISIBLE_GROUP, ContactsTable.PHOTO_URI, ContactsTable.PHOTO_FILE_ID)
        cr.query(ContactsTable.CONTENT_URI, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val r = byId[c.getLong(0)] ?: continue
                if (r.display.isEmpty()) r.display = c.getString(1) ?: ""
                r.starred = c.getInt(2) == 1
                r.timesContacted = c.getInt(3)
                r.lastContacted = c.getLong(4)
                r.customRingtone = !c.isNull(5)
                r.visible = c.getInt(6) == 1
                r.photo = c.getString(7)?.let(Uri::parse)
                r.photoLowRes = c.isNull(8) // no full-size photo file, only the thumbnail
            }
        }
        // Starred then frequent: an earlier place gives a value nearer 1.
        cr.query(ContactsTable.CONTENT_STREQUENT_URI, arrayOf(ContactsTable._ID), null, null, null)?.use { c ->
            val n = c.count.coerceAtLeast(1)
            while (c.moveToNext()) {
                val r = byId[c.getLong(0)] ?: continue
                if (r.strequent == 0f) r.strequent = 1f - c.position.toFloat() / n
            }
        }
        return byId.values.toList()
    }

    /** Cards for the visible, non-family people among raws, one per number hash. */
    fun cards(raws: List<Raw>, country: Country): List<ContactCard> {
        val now = System.currentTimeMillis()
        val seen = HashSet<String>()
        return raws.mapNotNull { r ->
            if (!r.visible || Junk.isFamily(r.relations, r.groups)) return@mapNotNull null
            val name = Junk.cleanName(r.display.ifBlank { r.given }.ifBlank { r.nickname })
            val phone = r.numbers.firstNotNullOfOrNull { n ->
                e164(n, country).takeIf { Junk.isPerson(name, n, it, r.company, r.jobTitle, r.phoneTypes) }
            } ?: return@mapNotNull null
            val hash = sha256Hex(phone)
            if (!seen.add(hash)) return@mapNotNull null
            ContactCard(
                name = name, phone = phone, hash = hash, photoUri = r.photo, photoLowRes = r.photoLowRes,
                affinity = affinity(r, now), guessedGender = NameGender.of(name), genderCertain = false,
                age = age(r.birthday), workPenalty = Junk.businessPenalty(r.company, r.jobTitle),
                reason = reason(r, now),
            )
        }
    }

    /** "+..." stays, "00..." becomes "+...", a trunk "0" is dropped; the rest gets the country's dial code. */
    private fun e164(number: String, country: Country): String {
        val s = number.filterNot { it.isWhitespace() || it in "-()" }
        return when {
            s.startsWith("+") -> s
            s.startsWith("00") -> "+" + s.drop(2)
            s.startsWith("0") -> "+" + country.dial + s.drop(1)
            else -> "+" + country.dial + s
        }
    }

    /** 1 when contacted today, falling to 0 at 90 days; 0 when never. */
    private fun recency(r: Raw, now: Long): Float =
        if (r.lastContacted <= 0) 0f else (1f - (now - r.lastContacted).toFloat() / (90 * DAY)).coerceIn(0f, 1f)

    private fun affinity(r: Raw, now: Long): Float {
        var a = 0f
        if (r.starred) a += 0.35f
        a += 0.2f * r.strequent
        a += 0.2f * r.timesContacted.coerceIn(0, 20) / 20f
        a += 0.15f * recency(r, now)
        if (r.customRingtone) a += 0.1f
        return a.coerceIn(0f, 1f)
    }

    private fun reason(r: Raw, now: Long): String = when {
        r.starred -> "Starred in your contacts"
        r.timesContacted >= 5 || r.lastContacted > now - 30 * DAY -> "You talk often"
        r.customRingtone -> "Has a custom ringtone"
        else -> "In your contacts"
    }

    /** Whole years from a "YYYY-MM-DD" birthday; a yearless "--MM-DD" gives null. */
    private fun age(birthday: String?): Int? {
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(birthday ?: return null) ?: return null
        val (y, mo, d) = m.destructured.toList().map { it.toInt() }
        val cal = Calendar.getInstance()
        val beforeBirthday = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH) < mo * 100 + d
        return (cal.get(Calendar.YEAR) - y - (if (beforeBirthday) 1 else 0)).takeIf { it in 0..120 }
    }
}
