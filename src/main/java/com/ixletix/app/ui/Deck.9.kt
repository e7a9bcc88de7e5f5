package com.ixletix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixletix.app.Ink
import com.ixletix.app.UiState

/** Shown when the deck has no persons or has run out of them. */
@Composable
private fun EmptyDeck(state: UiState, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Box stacks its children in order, so the glow comes first and the icon is drawn on
            // top of it.
            Glow(Ink.rose.copy(alpha = 0.5f), 130.dp)
            Icon(
                Icons.Rounded.FavoriteBorder,
                contentDescription = null,
                tint = Ink.rose,
                modifier = Modifier.size(64.dp),
            )
        }
        Spacer(Modifier.height(26.dp))
        // A contactCount of zero means there was never anyone to show; any other count means the
        // deck was used up.
        Text(
            if (state.contactCount == 0) "Nobody here yet" else "That's everyone",
            style = MaterialTheme.typography.headlineMedium,
            color = Ink.text,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            if (state.contactCount == 0)
                "We read your address book but nothing in it looked like a person to date — " +
                    "no saved names, or only businesses and shortcodes."
            else
                "You've seen all ${state.contactCount} people we could show you. " +
                    "New contacts turn up here on their own.",
            style = MaterialTheme.typography.bodyLarge,
            color = Ink.muted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // The button takes 60% of the column's width after the 30dp padding.
        GhostButton("Refresh", onClick = onClick, modifier = Modifier.fillMaxWidth(0.6f))
    }
}

/** A clickable modifier without a Material indication. */
private fun Modifier.androidClick(onClick: () -> Unit): Modifier =
    composed {
        // remember keeps one interaction source per call site across recompositions, and composed
        // is what gives this modifier a composition to remember in.
        val interaction = remember { MutableInteractionSource() }
        // With indication set to null, taps get no ripple or other press feedback.
        clickable(interactionSource = interaction, indication = null, onClick = onClick)
    }
