/*
 * Builds the profile tab and the floating bottom navigation bar in Compose. MeScreen stacks an
 * avatar, name and bio, three stat tiles and three cards inside one vertically scrolling column,
 * reading everything from the passed UiState. Every action goes back to the caller through
 * lambdas, so nothing here changes UiState. The only local state is MeScreen's sign-out
 * confirmation flag and WebCard's "copied" flag. BottomBar slides a highlight pill under whichever
 * of its three slots the index `current` names.
 */
package com.ixletix.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.ixletix.app.Api
import com.ixletix.app.Entitlement
import com.ixletix.app.Ink
import com.ixletix.app.UiState
import com.ixletix.app.display
import com.ixletix.app.heatBrush

import kotlinx.coroutines.delay

/**
 * Renders the profile from state alone; onNewCode and onBuy default to no-ops, so a caller that
 * omits them gets buttons that do nothing.
 */
@Composable
fun MeScreen(state: UiState, onEdit: () -> Unit, onSignOut: () -> Unit,
             onNewCode: () -> Unit = {}, onBuy: () -> Unit = {}) {
    // Held with plain remember, so it is lost when MeScreen leaves composition; while true, the
    // plain "Sign out" link is replaced by the Cancel/confirm pair further down.
    var confirmSignOut by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        AuroraBackground(intensity = 0.4f)
        // systemBarsPadding is applied before verticalScroll, so the insets stay fixed while the
        // content scrolls inside them; the 22 dp side padding sits inside the scroll.
        Column(
            Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        Spacer(Modifier.height(20.dp))

        // The outer 132 dp circle is painted with heatBrush and padded by 3 dp, so the inner 126
        // dp circle leaves a 3 dp gradient ring around the photo.
        Box(
            Modifier.size(132.dp).clip(CircleShape).background(heatBrush).padding(3.dp),
        ) {
            Box(Modifier.fillMaxSize().clip(CircleShape).background(Ink.surface), contentAlignment = Alignment.Center) {
                // When Api.mediaUrl returns null, the person icon is drawn in place of the photo.
                val photo = Api.mediaUrl(state.myPhoto)
                if (photo != null) {
                    // Crop scales the photo to cover the whole circle, cutting off whatever
                    // overflows.
                    AsyncImage(model = photo, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Rounded.Person, null, Modifier.size(52.dp), tint = Ink.dim)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // A blank or whitespace-only name shows as "You".
        Text(state.myName.ifBlank { "You" }, style = MaterialTheme.typography.headlineMedium, color = Ink.text)
        // The bio and its 6 dp spacer are added only when the bio has non-whitespace text.
        if (state.myBio.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(state.myBio, style = MaterialTheme.typography.bodyLarge, color = Ink.muted, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(22.dp))
        GhostButton("Edit profile", Modifier.fillMaxWidth(0.7f), onEdit)

        Spacer(Modifier.height(30.dp))
        // Each tile has weight 1f, so the three split the width equally after two 10 dp gaps; Top
        // alignment keeps their tops level even if labels wrap to different heights.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Stat("${state.contactCount}", "in your\nphone", Modifier.weight(1f))
            Stat("${state.onAppCount}", "on 2U", Modifier.weight(1f))
            // This count is the size of the matches list in state, not a separate counter.
            Stat("${state.matches.size}", "matches", Modifier.weight(1f))
        }

        Spacer(Modifier.height(20.dp))
        SwipesCard(state.ent, onBuy)

        Spacer(Modifier.height(20.dp))
        WebCard(state, onNewCode)

        Spacer(Modifier.height(20.dp))
        PrivacyCard()

        Spacer(Modifier.height(20.dp))
        // Sign-out takes two taps: the link only sets the flag, onSignOut fires only from the
        // confirm button, and Cancel clears the flag.
        if (confirmSignOut) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                GhostButton("Cancel", Modifier.weight(1f), { confirmSignOut = false })
                // The weight goes on a wrapping Box and the button fills it, so Cancel and Sign
                // out get equal halves of the row.
                Box(Modifier.weight(1f)) {
                    HeatButton("Sign out", Modifier.fillMaxWidth(), onClick = onSignOut)
                }
            }
        } else {
            Text(
                "Sign out", Modifier.clickable { confirmSignOut = true }.padding(12.dp),
                color = Ink.dim, style = MaterialTheme.typography.labelLarge,
            )
        }

        Spacer(Modifier.height(110.dp))
        }
    }
}

/** How many swipes are left, and the button to buy more. */
@Composable
private fun SwipesCard(e: Entitlement, onBuy: () -> Unit) {
    // Dividing remaining by allowance gives the share left, clamped to 0..1. For example, 250 of
    // 1000 gives 0.25, a quarter-full bar. A zero or negative allowance yields 0 instead of
    // dividing, and remaining above allowance clamps to 1. Each change of the target animates over
    // 600 ms.
    val fraction by animateFloatAsState(
        targetValue = (if (e.allowance > 0) e.remaining.toFloat() / e.allowance else 0f).coerceIn(0f, 1f),
        animationSpec = tween(600),
        label = "meter",
    )
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(Ink.surface).border(1.dp, Ink.stroke, RoundedCornerShape(20.dp)).padding(18.dp),
    ) {
        Text("Swipes", style = MaterialTheme.typography.titleMedium, color = Ink.text)
        Spacer(Modifier.height(12.dp))
        // A draining meter showing the share of the allowance still left.
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(Ink.surfaceHi)) {
            // fillMaxWidth(fraction) makes the filled bar that share of the track's width.
            Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(heatBrush))
        }
        Spacer(Modifier.height(8.dp))
        // "%,d" groups digits using the default locale, so 12500 shows as "12,500" under an
        // English locale.
        Text("${"%,d".format(e.remaining)} swipes left",
            style = MaterialTheme.typography.bodyMedium, color = Ink.muted)
        Spacer(Modifier.height(14.dp))
        // The price is packPaise divided by 100 to show rupees; 19900 paise shows as ₹199.
        HeatButton("Buy ${"%,d".format(e.packSwipes)} swipes — ₹${e.packPaise / 100}", Modifier.fillMaxWidth(), onClick = onBuy)
    }
}

/**
 * The caller's modifier is applied first, so a weight passed in from the Row acts before the clip,
 * background and border.
 */
@Composable
private fun Stat(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(20.dp)).background(Ink.surface)
            .border(1.dp, Ink.stroke, RoundedCornerShape(20.dp)).padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label's explicit 15 sp size overrides the size in bodyMedium.
        Text(value, style = MaterialTheme.typography.headlineMedium, color = Ink.text)
        Spacer(Modifier.height(4.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium, color = Ink.dim,
            textAlign = TextAlign.Center, fontSize = 15.sp)
    }
}

/**
 * Shows the code that unlocks the same deck in a browser; tapping the code
 * copies it to the clipboard.
 */
@Composable
private fun WebCard(state: UiState, onNewCode: () -> Unit) {
    // Read during composition so the click lambda below can use it.
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Clear the "Copied" hint a moment after a copy.
    LaunchedEffect(copied) {
        // The effect restarts only when copied changes value. A second tap within the 1600 ms sets
        // true over true, which does not restart the timer, so the hint clears 1600 ms after the
        // first copy. Setting false restarts the effect, but it then does nothing.
        if (copied) {
            delay(1600)
            copied = false
        }
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Ink.surface)
            .border(1.dp, Ink.stroke, RoundedCornerShape(22.dp)).padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Language, null, Modifier.size(20.dp), tint = Ink.amber)
            Spacer(Modifier.width(10.dp))
            Text("Use 2U in a browser", style = MaterialTheme.typography.titleLarge, color = Ink.text)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Open webapp.example/app, sign in with this number, and enter this code to unlock the same deck.",
            style = MaterialTheme.typography.bodyMedium,
            color = Ink.muted,
        )
        Spacer(Modifier.height(16.dp))
        // Tapping copies state.vaultCode exactly as held and sets copied, which turns the status
        // line below to "Copied" in mint.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp)).background(Ink.surfaceHi)
                .clickable { clipboard.setText(AnnotatedString(state.vaultCode)); copied = true }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A blank code shows "…" instead; the display font with 3 sp letter spacing spreads
            // the characters apart.
            Text(
                state.vaultCode.ifBlank { "…" }, color = Ink.text, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, fontFamily = display, letterSpacing = 3.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Icon and tint both follow vaultSynced: a done cloud in mint when synced, an upload
            // cloud in dim otherwise.
            Icon(
                if (state.vaultSynced) Icons.Rounded.CloudDone else Icons.Rounded.CloudUpload,
                null, Modifier.size(15.dp),
                tint = if (state.vaultSynced) Ink.mint else Ink.dim,
            )
            Spacer(Modifier.width(7.dp))
            // copied is checked first, so it overrides the sync text. With sync done and 40
            // contacts, the line reads "40 contacts ready for the browser". After a tap it reads
            // "Copied" until the effect clears the flag.
            Text(
                when {
                    copied -> "Copied"
                    state.vaultSynced -> "${state.contactCount} contacts ready for the browser"
                    else -> "Preparing your contacts…"
                },
                style = MaterialTheme.typography.bodyMedium, color = if (copied) Ink.mint else Ink.dim,
            )
            // The weighted spacer takes the leftover width, pushing "New code" to the row's end.
            Spacer(Modifier.weight(1f))
            // This only calls onNewCode; the shown code changes once the caller updates
            // state.vaultCode.
            Text(
                "New code", Modifier.clickable { onNewCode() },
                style = MaterialTheme.typography.bodyMedium, color = Ink.dim,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "The code is the key. We never receive it, so we can't read the contacts it unlocks.",
            style = MaterialTheme.typography.bodyMedium,
            color = Ink.dim,
        )
    }
}

@Composable
private fun PrivacyCard() {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Ink.surface)
            .border(1.dp, Ink.stroke, RoundedCornerShape(22.dp)).padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Shield, null, Modifier.size(20.dp), tint = Ink.mint)
            Spacer(Modifier.width(10.dp))
            Text("What stays private", style = MaterialTheme.typography.titleLarge, color = Ink.text)
        }
        Spacer(Modifier.height(14.dp))
        // Each pair's Boolean picks a mint check or a muted block icon, and the text shows either
        // way; the list is rebuilt on every recomposition.
        listOf(
            true to "Your deck is built on this phone",
            true to "We store a code, never a number",
            true to "They're never told it was you",
            false to "We never see names or photos",
            false to "No strangers. Ever.",
        ).forEach { (kept, line) ->
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                // size(17.dp) followed by top padding of 1 dp draws the icon at 16 dp, nudged down
                // to line up with the first line of text under Top alignment.
                Icon(
                    if (kept) Icons.Rounded.CheckCircle else Icons.Rounded.Block,
                    null, Modifier.size(17.dp).padding(top = 1.dp),
                    tint = if (kept) Ink.mint else Ink.muted,
                )
                Spacer(Modifier.width(10.dp))
                Text(line, style = MaterialTheme.typography.bodyMedium, color = Ink.muted)
            }
        }
    }
}

/**
 * current is matched against item indices 0, 1 and 2 in the order Deck, Matches, You; onSelect
 * receives the tapped index, and matchBadge only matters for Matches.
 */
@Composable
fun BottomBar(current: Int, matchBadge: Int, onSelect: (Int) -> Unit) {
    // Each Triple holds a label, the unselected icon and the selected icon; Deck uses the same
    // icon for both states.
    val items = listOf(
        Triple("Deck", Icons.Rounded.Style, Icons.Rounded.Style),
        Triple("Matches", Icons.Rounded.FavoriteBorder, Icons.Rounded.Favorite),
        Triple("You", Icons.Rounded.PersonOutline, Icons.Rounded.Person),
    )
    val gap = 4.dp
    val rowHeight = 47.dp
    // Modifier order matters: the outer padding places the bar, then clip, 96%-alpha background
    // and border shape it, and the last 6 dp padding keeps the slots inside the border.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 26.dp).padding(bottom = 14.dp)
            .clip(RoundedCornerShape(24.dp)).background(Ink.bgLift.copy(alpha = 0.96f))
            .border(1.dp, Ink.stroke, RoundedCornerShape(24.dp)).padding(6.dp),
    ) {
        // maxWidth here is the space left after the 6 dp inner padding. At 300 dp, each slot is
        // (300 − 8) / 3 ≈ 97.3 dp.
        BoxWithConstraints {
            // Three equal slots separated by two gaps.
            val slot = (maxWidth - gap * 2) / 3
            // Slot n starts n slot-widths plus n gaps from the left. With 97.3 dp slots, current =
            // 2 gives (4 + 97.3) × 2 ≈ 202.7 dp. The spring with damping 0.85 settles with a
            // slight overshoot.
            val pillOffset by animateDpAsState(
                targetValue = (gap + slot) * current,
                animationSpec = spring(dampingRatio = 0.85f, stiffness = 300f),
                label = "navPill",
            )
            // The pill is placed before the Row in this Box, so the icons and labels draw on top
            // of it.
            Box(
                Modifier.offset(x = pillOffset).width(slot).height(rowHeight)
                    .clip(RoundedCornerShape(19.dp)).background(Ink.surfaceHi),
            )
            // spacedBy(gap) together with each item's width(slot) must match the pill's offset
            // formula; changing either spacing alone misaligns the pill.
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                items.forEachIndexed { index, (label, icon, selectedIcon) ->
                    val selected = index == current
                    // A null indication removes the press ripple; the sliding pill is the only
                    // visual feedback. Each item remembers its own interaction source.
                    Row(
                        Modifier.width(slot).height(rowHeight).clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onSelect(index) },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box {
                            Icon(
                                if (selected) selectedIcon else icon, null, Modifier.size(21.dp),
                                tint = if (selected) Ink.rose else Ink.dim,
                            )
                            // The dot appears only on the Matches item and only shows whether the
                            // badge is positive, never the count.
                            if (index == 1 && matchBadge > 0) {
                                Box(
                                    Modifier.align(Alignment.TopEnd).offset(5.dp, (-3).dp).size(8.dp)
                                        .clip(CircleShape).background(Ink.rose),
                                )
                            }
                        }
                        // Only the selected item's label is shown, animating in and out; the slot
                        // width stays fixed while the icon and label re-centre inside it.
                        AnimatedVisibility(selected) {
                            Text(
                                label, Modifier.padding(start = 8.dp),
                                style = MaterialTheme.typography.labelLarge, color = Ink.text,
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun Motion.quickColor(): TweenSpec<Color> = tween(220)
