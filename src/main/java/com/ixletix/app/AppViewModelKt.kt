@file:JvmName("AppViewModelKt")

package com.ixletix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prepareJpeg(ctx: Context, uri: Uri): ByteArray? = withContext(
    Dispatchers.IO
) {
    runCatching {
        // A null stream fails the !! inside runCatching, so the result becomes null.
        val bitmap = ctx.contentResolver.openInputStream(uri)!!.use { input ->
            BitmapFactory.decodeStream(input)
        } ?: return@runCatching null
        // Caps the longer side at 1080 and never upscales. For example, 4000x3000 gives scale
        // 0.27, so 1080x810.
        val scale = minOf(1f, 1080f / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(),
            (bitmap.height * scale).toInt(), true) else bitmap
        ByteArrayOutputStream().use {
            scaled.compress(Bitmap.CompressFormat.JPEG, 88, it)
            it.toByteArray()
        }
    }.getOrNull()
}

private const val DP_LIVE_AHEAD = 3

private const val DP_SWEEP = 48
