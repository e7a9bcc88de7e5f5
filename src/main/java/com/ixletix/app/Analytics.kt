package com.ixletix.app

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Batches events in memory and flushes them on a timer, or early when many events
 * pile up. Events carry a random session id generated once per process, not the user id.
 */
object Analytics {
    /**
     * Flushes run every 15 seconds. A burst of 40 buffered events triggers one sooner, and at most
     * 400 events are held.
     */
    private const val FLUSH_EVERY_MS = 15_000L
    private const val MAX_BUFFER = 400
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val session = UUID.randomUUID().toString().take(16)
    private val lock = Mutex()
    private val buffer = ArrayList<JSONObject>(64)
    private var api: Api? = null
    private var started = false

    fun start(ctx: Context, api: Api) {
        this.api = api
        // The api is replaced on every call, but only the first call tracks app_open and starts
        // the flush loop.
        if (started) return
        started = true
        track(
            "app_open",
            "android" to Build.VERSION.SDK_INT,
            "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "appVersion" to "1.0",
        )
        scope.launch {
            while (true) {
                delay(FLUSH_EVERY_MS)
                flush()
            }
        }
    }

    /** Fire-and-forget: the event is buffered on a background coroutine. */
    fun track(name: String, vararg props: Pair<String, Any?>) {
        val event = JSONObject().put("name", name).put("at", System.currentTimeMillis())
        if (props.isNotEmpty()) event.put("props", JSONObject().apply {
            // Null-valued props are left out of the event rather than stored as JSON null.
            for ((k, v) in props) if (v != null) put(k, v)
        })
        scope.launch {
            val shouldFlush = lock.withLock {
                if (buffer.size >= MAX_BUFFER) buffer.removeAt(0) // cap memory; drop oldest
                buffer.add(event)
                buffer.size >= 40
            }
            if (shouldFlush) flush() // flush early on burst activity
        }
    }

    suspend fun flush() {
        // With no api set yet, events stay buffered until a later flush.
        val currentApi = api ?: return
        val batch = lock.withLock {
            // This returns from flush itself, and withLock releases the lock on the way out.
            if (buffer.isEmpty()) return
            // The buffer is copied and cleared under the lock so the network call runs unlocked.
            // Events tracked meanwhile land in the emptied buffer.
            ArrayList(buffer).also { buffer.clear() }
        }
        val arr = JSONArray()
        batch.forEach { arr.put(it) }
        val result = runCatching {
            currentApi.sendEvents(session, arr)
        }
        if (result.isSuccess) return
        // Network down or server error: put the batch back (prepend) so we don't
        // lose it, and let the next tick try again.
        lock.withLock {
            // The failed batch is prepended so it stays ahead of newer events. Trimming from the
            // front then drops the oldest first.
            buffer.addAll(0, batch)
            while (buffer.size > MAX_BUFFER) buffer.removeAt(0)
        }
    }

    /** Launches a flush without waiting for it. */
    fun flushNow(): Job = scope.launch { flush() }
}
