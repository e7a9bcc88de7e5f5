package com.ixletix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's private sealed store. The whole scored contact list (names,
 * photos, hashes and all) is written as one AES-256-GCM blob, its key
 * derived from the vault code and the user hash.
 *
 *  - PBKDF2WithHmacSHA256 with 210 000 iterations.
 *  - Photos are downscaled to 96px thumbnails and capped at PHOTO_BUDGET;
 *    beyond the budget only the photo flag travels with the data.
 *  - Payload layout is IV(12) ++ ciphertext+tag.
 */
object Vault {

    /** Vault format version. */
    const val FORMAT = 2

    /** Only the first cards in the list keep their thumbnail. */
    private const val PHOTO_BUDGET = 300

    private const val ITERATIONS = 210_000
    private const val GCM_TAG_BITS = 128

    /**
     * Crockford base32: case-insensitive, no I, L, O, U.
     * 16 characters = 80 bits.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * Draws 16 symbols at 5 bits each, 80 bits in all, shown as four dash-separated groups like
     * "7K2M-Q9XA-0PRT-VW3D".
     */
    fun newCode(): String {
        val random = SecureRandom()
        return (1..16)
            .map { ALPHABET[random.nextInt(ALPHABET.length)] }
            .joinToString("")
            .chunked(4)
            .joinToString("-")
    }

    /**
     * Uppercases first, then drops dashes and every character outside ALPHABET, so "7k2m-q9xa" and
     * "7K2MQ9XA" derive the same key.
     */
    private fun normalise(code: String): String =
        code.uppercase().filter { it in ALPHABET }

    /**
     * PBKDF2 -> 256-bit key from (normalised code, salt = userHash utf-8,
     * 210 000, HMAC-SHA-256).
     */
    private fun deriveKey(code: String, userHash: String): ByteArray {
        // The user hash is the salt, so one code gives a different key for each user.
        val spec = PBEKeySpec(
            normalise(code).toCharArray(),
            userHash.toByteArray(Charsets.UTF_8),
            ITERATIONS, 256,
        )
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded
    }

    /**
     * 8-byte fingerprint of the derived key under a domain-separated SHA-256,
     * as lowercase hex.
     */
    fun keyCheck(code: String, userHash: String): String {
        val key = deriveKey(code, userHash)
        val sha = MessageDigest.getInstance("SHA-256")
        // The prefix keeps this fingerprint distinct from a plain SHA-256 of the key. Only 8 bytes
        // (16 hex chars) are returned.
        sha.update("2u-keycheck".toByteArray(Charsets.UTF_8))
        sha.update(key)
        return sha.digest().take(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * A 96px JPEG thumbnail as a data: URI, or null when the photo can't be
     * read.
     */
    private fun thumb(ctx: Context, uri: Uri?): String? {
        if (uri == null) return null
        return runCatching {
            val bmp = ctx.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it) }
                ?: return null
            val scaled = Bitmap.createScaledBitmap(bmp, 96, 96, true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 55, out)
            "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()
    }

    /** The JSON the sealed blob decrypts to, as UTF-8 bytes. */
    private fun encode(ctx: Context, cards: List<ContactCard>): ByteArray {
        val arr = JSONArray()
        var i = 0
        for (c in cards) {
            val o = JSONObject()
            o.put("n", c.name)
            o.put("p", c.phone)
            o.put("h", c.hash)
            o.put("g", c.guessedGender)
            o.put("gc", c.genderCertain)
            c.age?.let { o.put("a", it) }
            // Rounded to 3 decimals.
            o.put("af", Math.round(c.affinity * 1000) / 1000.0)
            o.put("w", c.workPenalty)
            o.put("r", c.reason)
            o.put("ph", c.photoUri != null)
            if (c.photoUri != null && !c.photoLowRes) o.put("hq", true)
            // i counts every card, not just those with photos, so only the first 300 positions in
            // the list get a thumbnail. Later cards keep only the "ph" flag.
            if (i < PHOTO_BUDGET) thumb(ctx, c.photoUri)?.let { o.put("img", it) }
            arr.put(o)
            i++
        }
        val root = JSONObject()
        root.put("v", 1)
        root.put("at", System.currentTimeMillis())
        root.put("contacts", arr)
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    /** AES-GCM seal. Returned bytes are IV(12) ++ ct with the tag appended. */
    fun seal(ctx: Context, cards: List<ContactCard>, code: String, userHash: String): ByteArray {
        val key = SecretKeySpec(deriveKey(code, userHash), "AES")
        // The same code and hash always give the same key, so each seal needs a fresh random IV.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        return iv + cipher.doFinal(encode(ctx, cards))
    }

    /** Reverses [seal] and returns the decrypted JSON text. */
    fun open(blob: ByteArray, code: String, userHash: String): String {
        val key = SecretKeySpec(deriveKey(code, userHash), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV. A wrong code, a wrong hash or altered bytes make doFinal
        // throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, blob.copyOf(12)))
        return String(cipher.doFinal(blob.copyOfRange(12, blob.size)), Charsets.UTF_8)
    }

    fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
