package com.ixletix.app

import android.provider.ContactsContract

/**
 * Small, pure rule-set deciding whether a saved contact looks like a
 * person rather than a business, service line or junk entry.
 *
 * Design rules:
 *
 *   - Length limits come from the matched country (see Countries), and
 *     only known non-personal prefixes are rejected on top of that (see
 *     Numbering).
 *   - A contact is rejected when its name carries a phone-like run of
 *     digits, when every phone it has is a work-type line, or when its
 *     name, company or job title contains business vocabulary.
 */
object Junk {

    // ---- Per-country prefix rules ------------------------------------------
    //
    // The length check alone still admits numbers that look like phones but
    // are not a line a person answers: toll-free, premium-rate and
    // shared-cost ranges. Those are rejected here by prefix.
    object Numbering {
        /**
         * `national` is the length of the number with the calling country's
         * own dialling code already stripped.
         */
        fun isDialableByAPerson(iso: String, digits: String, national: Int): Boolean {
            // digits is the e164 number without '+', so keeping the last national digits drops the
            // calling code. For "+919876543210" with dial "91", national is 10 and local is
            // "9876543210".
            val local = digits.takeLast(national)
            // Prefixes are matched only at the start of the national part, never inside it.
            fun any(vararg p: String) = p.any { local.startsWith(it) }
            // An ISO code not listed here falls through to true, so its numbers pass on length
            // alone.
            return when (iso) {
                "AU" -> !any("1800", "1300", "190")

                "AE" -> !any("800")
                "SG" -> !any("800")

                // Freephone, shared-cost and premium-rate ranges.
                "GB" -> !any("800", "808", "845", "870", "90")

                // Toll-free and the 140 prefix; a 10-digit national number
                // must also start with 6-9.
                "IN" ->
                    !(
                        any("1800", "1860", "140") ||
                            (national == 10 && local[0] !in '6'..'9')
                    )

                // Toll-free and premium-rate area codes.
                "US", "CA" -> !any("800", "833", "844", "855", "866", "877", "888", "900")

                "DE" -> !any("800", "900")

                "FR" -> !any("800", "89")

                "ZA" -> !any("800", "86")

                "BR" -> !any("800", "300")

                else -> true
            }
        }
    }

    // ---- Word lists --------------------------------------------------------

    // Words that mark a non-person contact. Matched as whole lowercase
    // tokens of the name, company and job title.
    private val BUSINESS = setOf(
        "bank", "atm", "cab", "taxi", "ola", "uber", "rapido", "swiggy", "zomato",
        "blinkit", "zepto", "dunzo", "gas", "lpg", "cylinder", "plumber", "electrician",
        "carpenter", "driver", "office", "hr", "admin", "support", "helpline",
        "helpdesk", "service", "services", "repair", "clinic", "hospital", "medical",
        "pharmacy", "chemist", "shop", "store", "mart", "kirana", "hotel",
        "restaurant", "cafe", "salon", "parlour", "parlor", "spa", "gym", "school",
        "college", "tuition", "coaching", "courier", "delivery", "dtdc", "bluedart",
        "amazon", "flipkart", "agent", "broker", "landlord", "owner", "security",
        "guard", "watchman", "maid", "cook", "milk", "water", "tailor", "laundry",
        "dhobi", "mechanic", "garage", "insurance", "loan", "emi", "credit",
        "policy", "tax", "lawyer", "advocate", "travel", "tours", "ticket",
        "booking", "cargo", "transport", "printing", "xerox", "hardware",
        "electricals", "furniture", "interior", "builder", "contractor", "painter",
        "fridge", "recharge", "cable", "wifi", "broadband", "airtel", "jio",
        "vodafone", "bsnl", "customer", "care", "sales", "enquiry", "reception",
        "society", "apartment", "flat", "pg", "hostel", "temple", "church",
        "mosque", "pvt", "ltd", "llp", "inc", "enterprises", "solutions",
        "technologies", "industries", "traders", "associates", "consultancy",
        "corp", "company", "labs", "studio", "hospitality", "logistics",
        "packers", "movers", "rentals", "finance", "investments",
    )

    // Honorifics are stripped from display names only when they occupy a
    // whole token.
    private val HONORIFICS = setOf(
        "mr", "mrs", "ms", "miss", "dr", "doctor", "shri", "sri", "smt",
        "er", "engg", "adv", "prof", "capt", "col", "maj", "sir", "madam", "mam",
    )

    // Fax, pager, telex and company-main phone types. If EVERY phone the
    // contact has lands here, it is a business line.
    private val WORK_PHONE_TYPES = setOf(
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
        ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
        ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER,
        ContactsContract.CommonDataKinds.Phone.TYPE_TELEX,
    )

    // ---- Decisions ---------------------------------------------------------

    /**
     * True when this is almost certainly a saved PERSON the user would want
     * surfaced.
     */
    fun isPerson(
        name: String,
        rawNumber: String,
        e164: String,
        company: String,
        jobTitle: String,
        phoneTypes: Set<Int>,
    ): Boolean {
        // A leading '+' is dropped if present; otherwise e164 is used unchanged.
        val digits = e164.removePrefix("+")

        // A number saved with letters in it is not a personal phone.
        if (rawNumber.any(Char::isLetter)) return false
        if (name.isBlank()) return false

        // A name carrying six or more digits is a number, not a person.
        if (name.replace(Regex("[^0-9]"), "").length >= 6) return false

        // Unknown or badly sized numbers. The length is checked against the
        // NATIONAL part, after the calling country's code.
        val cc = Countries.forNumber(e164) ?: return false
        // Dial code length is subtracted from the full digit count, e.g. 12 digits for "91" leaves
        // 10 national digits.
        val national = digits.length - cc.dial.length
        if (!cc.accepts(national)) return false

        // Toll-free, premium-rate and shared-cost ranges. See Numbering.
        if (!Numbering.isDialableByAPerson(cc.iso, digits, national)) return false

        // Every labelled number sits on a work-shaped line.
        if (phoneTypes.isNotEmpty() && phoneTypes.all { it in WORK_PHONE_TYPES }) {
            // all() is true on an empty set, so the isNotEmpty guard keeps a contact with no
            // labelled phone types from being read as all-work.
            return false
        }

        // Business vocabulary anywhere in the identity fields.
        val tokens = "$name $company $jobTitle".lowercase()
            .split(Regex("[^a-z]+"))
            .filter { it.isNotBlank() }
        // Tokens keep only a-z after lowercasing, so a name written with no Latin letters and a
        // blank company and title yields no tokens and is rejected here.
        if (tokens.isEmpty()) return false
        // Whole-token matching means "bank" rejects "Axis Bank" but not "Bankim".
        if (tokens.any { it in BUSINESS }) return false

        // A long name with more than three tokens reads as a phrase, not a
        // person.
        if (name.length > 26 && tokens.size > 3) return false
        return true
    }

    /** Any company or job title reads as a business card, not a friend. */
    fun businessPenalty(company: String, jobTitle: String): Float =
        if (company.isBlank() && jobTitle.isBlank()) 0f else 1.2f

    /**
     * Family tag from close-relation types set on the contact or from
     * groups whose name contains "family".
     */
    fun isFamily(relations: List<Pair<Int, String>>, groups: List<String>): Boolean {
        val signalTypes = setOf(
            ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_FATHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_SISTER,
            ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_CHILD,
            ContactsContract.CommonDataKinds.Relation.TYPE_PARENT,
        )
        // Only the relation type is checked; the paired string is ignored.
        if (relations.any { it.first in signalTypes }) return true
        // The match ignores case, so "Family" and "My family" both count.
        return groups.any { it.contains("family", ignoreCase = true) }
    }

    // ---- Display cleanup ---------------------------------------------------

    /**
     * Remove honorific tokens. If nothing is left, the trimmed original
     * name is returned.
     */
    fun cleanName(name: String): String {
        // Punctuation is trimmed only for the comparison, so "Dr." and "dr," count as honorifics.
        // "Mr.Sharma" has no space, stays one token and is kept.
        val kept = name.trim().split(Regex("\\s+")).filterNot { raw ->
            val t = raw.trim('.', ',').lowercase()
            t in HONORIFICS
        }
        val joined = kept.joinToString(" ").trim()
        // A name made only of honorifics, such as "Sir", is returned trimmed rather than as an
        // empty string.
        return if (joined.isBlank()) name.trim() else joined
    }

    /** Lowercase name tokens of two or more letters, honorifics removed. */
    fun firstNameTokens(name: String): List<String> {
        val clean = cleanName(name)
        // The length filter drops single-letter initials, so "Dr. A. K. Rao" gives ["rao"].
        return clean.lowercase()
            .split(Regex("[^a-z]+"))
            .filter { it.length >= 2 }
    }
}
