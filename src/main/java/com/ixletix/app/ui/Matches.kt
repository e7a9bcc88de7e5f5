/*
 * Draws the matches screen, a faceless card for likes that are not yet matches, a full-screen
 * "it's a match" overlay, and helpers that open outside links. MatchesScreen reads UiState and
 * passes each row's hash to contactFor to get a ContactCard. That card, or its absence, sets the
 * row's name and photo and whether it can open a chat. Unmatching takes a two-tap confirm held in
 * per-row state before onUnmatch gets the hash. Avatar is shared by the list rows and the overlay
 * portraits. openWhatsApp builds a chat link and hands it to openUrl.
 */
package com.ixletix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.HeartBroken
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixletix.app.Api
import com.ixletix.app.ContactCard
import com.ixletix.app.Ink
import com.ixletix.app.MatchRow
import com.ixletix.app.UiState
import com.ixletix.app.display
import com.ixletix.app.heatBrush
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Only reads state and forwards the callbacks; the caller owns the data and decides what opening a
 * chat or unmatching does.
 */
@Composable
fun MatchesScreen(
    state: UiState,
    contactFor: (String) -> ContactCard?,
    onOpenChat: (ContactCard) -> Unit,
    onUnmatch: (String) -> Unit,
) {
    // The background is the first child of the Box, so the Column is drawn over it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuroraBackground(Modifier, 0.4f)
        // systemBarsPadding keeps the header and list out from under the status and navigation
        // bars.
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Text(
                "Matches",
                color = Ink.text,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(start = 22.dp, top = 16.dp, bottom = 4.dp),
            )
            Text(
                "You both said yes.",
                color = Ink.dim,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 22.dp, bottom = 14.dp),
            )

            // Likes that haven't turned into a match yet.
            if (state.likesWaiting > 0) {
                PendingLikes(state.likesWaiting)
            }

            // The pending-likes card above is independent of this check, so it can appear over the
            // empty state as well as over the list.
            if (state.matches.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(34.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Glow(Ink.amber.copy(alpha = 0.4f), 120.dp)
                        Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(54.dp), tint = Ink.amber)
                    }
                    Spacer(Modifier.height(22.dp))
                    Text("No matches yet", color = Ink.text, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    // With likes waiting, the copy points at the pending card above; otherwise it
                    // only says matches will appear here.
                    val invite = if (state.likesWaiting > 0)
                        "A match takes two. Swipe right on the person above and you'll both land here."
                    else
                        "When they swipe you back, they show up here."
                    Text(invite, color = Ink.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by hash keeps each row's remembered confirm state with its own match
                    // when the list changes; Compose rejects duplicate keys, so hashes must be
                    // unique within matches.
                    items(state.matches, key = { it.hash }) { row ->
                        MatchRowItem(row, contactFor(row.hash), onOpenChat, onUnmatch)
                    }
                    // A trailing spacer item leaves room below the last row.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/**
 * Someone has liked you but it isn't a match yet.
 *
 * Faceless: only a count and placeholder bars, no hint of who it is.
 */
@Composable
private fun PendingLikes(count: Int) {
    // breathe runs from 0.35 to 0.7 and back, 1600 ms each way, with linear easing.
    val t = rememberInfiniteTransition(label = "pending")
    val breathe by t.animateFloat(
        0.35f, 0.7f,
        infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Reverse),
        label = "glow",
    )
    // The border alpha is 0.5 × breathe, so it pulses between 0.175 and 0.35.
    Row(
        Modifier
            .padding(horizontal = 18.dp)
            .padding(bottom = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Ink.surface)
            .border(1.dp, Ink.rose.copy(alpha = 0.5f * breathe), RoundedCornerShape(20.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Glow(Ink.rose.copy(alpha = 0.5f * breathe), 76.dp)
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(
                    Brush.linearGradient(
                        listOf(Ink.rose.copy(alpha = 0.35f), Ink.amber.copy(alpha = 0.25f))
                    )
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text("?", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Ink.text.copy(alpha = 0.75f))
            }
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the leftover width, which pins the lock icon to the
        // right edge.
        Column(Modifier.weight(1f)) {
            // A count of 1 gets the singular wording; any other value is shown as a number. The
            // screen only shows this card when the count is above zero.
            Text(
                if (count == 1) "Someone likes you" else "$count people like you",
                color = Ink.text,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
            // Placeholder bars instead of any details.
            Box(Modifier.width(112.dp).height(9.dp).clip(RoundedCornerShape(5.dp)).background(Ink.dim.copy(alpha = 0.3f)))
            Spacer(Modifier.height(6.dp))
            Box(Modifier.width(72.dp).height(9.dp).clip(RoundedCornerShape(5.dp)).background(Ink.dim.copy(alpha = 0.18f)))
        }
        Icon(Icons.Rounded.Lock, null, Modifier.size(18.dp), tint = Ink.muted)
    }
}

@Composable
private fun MatchRowItem(
    row: MatchRow,
    card: ContactCard?,
    onOpenChat: (ContactCard) -> Unit,
    onUnmatch: (String) -> Unit,
) {
    // Per-row flag for the two-tap unmatch; remembered per item, so it survives recomposition
    // while the row stays in the list.
    var confirming by remember { mutableStateOf(false) }
    // With no card the row is not clickable, because onOpenChat needs a ContactCard; the send
    // circle below uses the same guard.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Ink.surface)
            .border(1.dp, Ink.stroke, RoundedCornerShape(22.dp))
            .clickable(enabled = card != null) { card?.let { onOpenChat(it) } }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No photo argument is passed, so the avatar uses the card's photoUri or falls back to an
        // initial.
        Avatar(card, size = 54.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Without a card the row still shows, with a generic label in place of the name.
            Text(
                card?.name ?: "Someone you both saved",
                color = Ink.text,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(2.dp))
            // Date(Long) reads row.at as milliseconds since the epoch. The pattern gives the day
            // without a leading zero, a short month name and 12-hour time with an AM/PM marker, in
            // the device locale.
            Text(
                // When the match happened.
                SimpleDateFormat("d MMM, h:mm a", Locale.getDefault())
                    .format(Date(row.at)),
                color = Ink.dim,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // While confirming, the unmatch icon and send circle are replaced by No and Unmatch.
        // Unmatch clears the flag before calling onUnmatch with the row's hash.
        if (confirming) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { confirming = false }) { Text("No", color = Ink.muted) }
                TextButton(onClick = { confirming = false; onUnmatch(row.hash) }) { Text("Unmatch", color = Ink.rose) }
            }
        } else {
            IconButton(onClick = { confirming = true }) {
                Icon(Icons.Rounded.HeartBroken, "Unmatch", tint = Ink.muted, modifier = Modifier.size(20.dp))
            }
            // Second way into the chat, with the same null-card guard as the whole row.
            Box(
                Modifier.size(44.dp)
                    .clip(CircleShape)
                    .background(heatBrush)
                    .clickable(enabled = card != null) { card?.let { onOpenChat(it) } },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Send, null, Modifier.size(19.dp), tint = Color.White)
            }
        }
    }
}

/**
 * The image source is chosen in order: an explicit photo, then the card's photoUri, then an
 * uppercase initial on a plain circle.
 */
@Composable
fun Avatar(card: ContactCard?, size: Dp, photo: String? = null) {
    val path = photo ?: card?.photoUri
    Box(Modifier.size(size).clip(CircleShape).background(Ink.surfaceHi), contentAlignment = Alignment.Center) {
        if (path != null) {
            AsyncImage(
                model = path,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The name is trimmed first, so " ana" gives "A"; a null card, null name or blank name
            // gives "?".
            val initial = card?.name?.trim()?.firstOrNull()?.uppercase() ?: "?"
            Text(
                initial,
                color = Ink.muted,
                fontSize = (size.value * 0.4f).sp,
                fontFamily = display,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ───────────────────────────── match celebration ─────────────────────────────
@Composable
fun MatchCelebration(
    card: ContactCard,
    myPhoto: String?,
    onMessage: () -> Unit,
    onDismiss: () -> Unit,
) {
    // shown starts false so the first frame is drawn at scale 0.7 and alpha 0. After 40 ms it
    // flips, which starts both animations. If it were true from the start there would be nothing
    // to animate.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(40); shown = true }
    // A damping ratio of 0.55 is below 1, so the scale overshoots past 1 before it settles, giving
    // the pop.
    val pop by animateFloatAsState(
        targetValue = if (shown) 1f else 0.7f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 260f),
        label = "pop",
    )
    val fade by animateFloatAsState(if (shown) 1f else 0f, tween(280), label = "fade")
    // One full turn every 24 seconds, restarting at 0 rather than reversing.
    val spin by rememberInfiniteTransition(label = "cel").animateFloat(
        0f, 360f, infiniteRepeatable(tween(24000, easing = LinearEasing)), label = "spin",
    )

    // The empty clickable, with no ripple, takes every tap on the overlay so nothing beneath it
    // reacts. Only the two buttons act.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xF20B0A0F))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
        contentAlignment = Alignment.Center,
    ) {
        // A slow ring of light behind everything.
        Box(
            Modifier
                .size(560.dp)
                .rotate(spin)
                .scale(pop)
                .background(
                    Brush.sweepGradient(
                        listOf(
                            Ink.rose.copy(alpha = 0.18f), Color.Transparent,
                            Ink.amber.copy(alpha = 0.18f), Color.Transparent,
                            Ink.rose.copy(alpha = 0.18f),
                        )
                    ),
                    CircleShape,
                )
        )

        Column(
            Modifier.padding(34.dp).scale(pop).alpha(fade),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "IT'S A MATCH",
                color = Ink.amber,
                fontSize = 15.sp,
                fontFamily = display,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 5.sp,
            )
            Spacer(Modifier.height(14.dp))
            // Only the first space-separated word of the name is shown: "Ana Lee" gives "You &
            // Ana". An empty name leaves "You & ".
            Text("You & ${card.name.split(" ").first()}", color = Ink.text, style = MaterialTheme.typography.displayLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(30.dp))

            // Two portraits interlocked, with the heart on top.
            Box(contentAlignment = Alignment.Center) {
                // Negative spacing pulls the two 118 dp portraits 26 dp into each other, about 210
                // dp wide in all.
                Row(horizontalArrangement = Arrangement.spacedBy((-26).dp), verticalAlignment = Alignment.Top) {
                    // The user's own portrait has no card, so if the photo value passed in is null
                    // it falls back to "?".
                    RingAvatar(card = null, photo = Api.mediaUrl(myPhoto), size = 118.dp)
                    RingAvatar(card = card, photo = null, size = 118.dp)
                }
                // Declared after the Row, the heart is drawn on top, centred on the overlap.
                Box(
                    Modifier.size(52.dp).clip(CircleShape).background(heatBrush),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Favorite, null, Modifier.size(26.dp), tint = Color.White) }
            }

            Spacer(Modifier.height(32.dp))
            Text("You both swiped right.", color = Ink.muted, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))

            // Without a phone number there is no chat to open, so a text replaces the message
            // button. Keep swiping stays either way.
            if (card.phone.isNotBlank()) {
                HeatButton(
                    "Say hi on WhatsApp",
                    Modifier.fillMaxWidth(),
                    onClick = onMessage,
                )
            } else {
                Text(
                    "That's the whole app. A real match opens straight into WhatsApp — there's no new inbox to check.",
                    color = Ink.muted,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(10.dp))
            GhostButton("Keep swiping", Modifier.fillMaxWidth(), onDismiss)
        }
    }
}

/**
 * The outer circle shows heatBrush through a 3 dp padding, which becomes the ring. The inner
 * avatar is size − 6 dp, so 118 dp gives 112 dp and fits inside the padding on both sides.
 */
@Composable
private fun RingAvatar(card: ContactCard?, photo: String?, size: Dp) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(heatBrush)
            .padding(3.dp),
    ) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(Ink.bg),
        ) {
            Avatar(card, size = size - 6.dp, photo = photo)
        }
    }
}

/**
 * runCatching swallows any failure from startActivity, such as no app handling the link, so the
 * call just does nothing. FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an
 * Activity.
 */
fun openUrl(ctx: Context, url: String) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// Opens a WhatsApp chat with the number through a wa.me link, prefilled
// with a short opener.
fun openWhatsApp(ctx: Context, phone: String, name: String) {
    // wa.me takes the number as digits only, so the plus and any spaces, dashes or brackets in
    // the stored number are dropped.
    val num = phone.filter(Char::isDigit)
    // Uri.encode percent-encodes the spaces and the emoji so the opener is safe to pass as a query
    // value.
    val text = Uri.encode("Hey ${name.split(" ").first()} 👋 we matched on 2U")
    // The digits go in the path and the prefilled text in the query; "+12 345-67" becomes 1234567.
    openUrl(ctx, "https://wa.me/$num?text=$text")
}
