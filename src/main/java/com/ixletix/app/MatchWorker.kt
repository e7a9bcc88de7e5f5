/*
 * Background polling for new matches and received likes, run by WorkManager, posting one
 * notification per kind. schedule enqueues a unique periodic job on a connected network, and
 * cancel removes it by the same unique name. Each run builds Store and Api from the application
 * context and succeeds at once when not logged in. It retries when the match fetch fails, and
 * otherwise advances the stored match and like cursors before notifying. Both notify helpers go
 * through post, which checks permission, creates the channels and builds a notification that opens
 * MainActivity.
 */
package com.ixletix.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodically polls for new matches and likes received since last seen
 * and posts a notification for each kind.
 */
class MatchWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val store = Store(applicationContext)
        // Succeeding rather than failing keeps the periodic job scheduled while logged out.
        if (!store.loggedIn) return Result.success()
        val api = Api(store)
        val before = store.lastMatchSeen
        val res = runCatching { api.matches(before) }
        // Retry hands the run back to the exponential backoff set in schedule, and the like check
        // below is skipped for this run.
        if (res.isFailure) return Result.retry()
        val fresh = res.getOrThrow()
        if (fresh.isNotEmpty()) {
            // The newest at among the returned items becomes the cursor passed on the next run:
            // items at 100 and 140 store 140.
            val newest = fresh.maxOf { it.at }
            store.lastMatchSeen = newest
            notifyMatch(applicationContext, fresh.size)
        }
        // Independent of matches: check for NEW likes received (contacts who
        // swiped right on you). Notify on an increase; failures are ignored.
        runCatching { api.likesReceived() }.getOrNull()?.let { (count, ts) ->
            if (count > 0 && ts > store.lastLikeSeen) {
                // Storing ts means a later run reporting the same timestamp does not notify again:
                // with 500 stored, ts 600 notifies and saves 600.
                store.lastLikeSeen = ts
                notifyLike(applicationContext, count)
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * Unique work name shared by schedule and cancel.
         */
        private const val UNIQUE = "2u-match-poll"
        private const val CHANNEL = "matches"
        private const val CHANNEL_LIKES = "likes"

        fun schedule(ctx: Context) {
            // 15 minutes is the minimum interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequest.Builder(MatchWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an already enqueued job and its timing untouched, so calling schedule
            // repeatedly does not reset the period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }

        fun cancel(ctx: Context): Operation {
            return WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE)
        }

        /**
         * Called from post before every notification. Once a channel exists, re-creating it does
         * not change its vibration, sound or light settings.
         */
        fun ensureChannel(ctx: Context) {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            val match = NotificationChannel(CHANNEL, "Matches", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "When someone you liked likes you back"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 60, 90, 140)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableLights(true)
                lightColor = 0xFFFF3D68.toInt()
            }
            val likes = NotificationChannel(CHANNEL_LIKES, "Likes", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "When someone in your contacts swipes right on you"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 40)
            }
            mgr.createNotificationChannel(match)
            mgr.createNotificationChannel(likes)
        }

        /**
         * The fixed id means a new match notification replaces the previous one rather than
         * stacking, and count picks the singular or plural title.
         */
        fun notifyMatch(ctx: Context, count: Int) {
            post(
                ctx,
                channel = CHANNEL,
                id = 2001,
                title = if (count == 1) "It's a match! 🔥" else "$count new matches 🔥",
                text = "Someone you liked liked you back. Open 2U to see who.",
                priority = NotificationCompat.PRIORITY_HIGH,
            )
        }

        /**
         * A separate id lets like and match notifications show together, while a repeat like
         * notification replaces the earlier one.
         */
        fun notifyLike(ctx: Context, count: Int) {
            post(
                ctx,
                channel = CHANNEL_LIKES,
                id = 2002,
                title = if (count == 1) "Someone likes you 👀" else "$count people like you 👀",
                text = "Someone in your contacts swiped right on you. Swipe them back to find out who.",
                priority = NotificationCompat.PRIORITY_DEFAULT,
            )
        }

        private fun post(ctx: Context, channel: String, id: Int, title: String, text: String, priority: Int) {
            // From API 33, posting needs the runtime POST_NOTIFICATIONS grant. Without it the
            // notification is dropped silently and the worker still reports success.
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) return
            }
            ensureChannel(ctx)
            // Request code 0 with FLAG_UPDATE_CURRENT makes both kinds share one PendingIntent.
            // CLEAR_TOP reuses an existing MainActivity by closing the activities above it.
            val pi = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notif = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setColor(0xFFFF3D68.toInt())
                .setPriority(priority)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // Any exception from notify is swallowed, so a notification failure cannot fail the
            // work run.
            runCatching { NotificationManagerCompat.from(ctx).notify(id, notif) }
        }
    }
}
