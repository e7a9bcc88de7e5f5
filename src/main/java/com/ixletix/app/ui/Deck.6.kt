package com.ixletix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixletix.app.Api
import com.ixletix.app.Ink
import com.ixletix.app.Ranker
import com.ixletix.app.cardRadius
import com.ixletix.app.heatBrush
import kotlin.ranges.coerceAtLeast

// A single card on the swipe deck: photo, name, age, bio or ranking reason, and LIKE/NOPE
// stamps that fade in with the swipe offset.

// ----- The card ------------------------------------------------------------------------------

@Composable
private fun SwipeCard(
    scored: Ranker.Scored,
    offset: Float,
    photo: String? = null,
    modifier: Modifier = Modifier,
) {
    val card = scored.card
    val profile = scored.profile
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cardRadius))
            .background(Ink.surface)
            .border(1.dp, Ink.stroke, RoundedCornerShape(cardRadius)),
    ) {
        val profileUrl = Api.mediaUrl(profile?.photo)
        val photoUrl = Api.mediaUrl(photo)
        // Photo priority: profile photo first, then the passed-in photo, then the card's own
        // photo, then initials. Only the first match is drawn.
        when {
            profileUrl != null -> AsyncImage(
                model = profileUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            photoUrl != null -> AsyncImage(
                model = photoUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // A low-res card photo is not stretched full-bleed. Initials sit underneath, a heavily
            // blurred copy at 22% alpha tints the card, and a sharp circular crop is shown above
            // centre.
            card.photoUri != null && card.photoLowRes -> {
                InitialsBackdrop(card.name, compact = false)
                AsyncImage(
                    model = card.photoUri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(64.dp)
                        .alpha(.22f),
                )
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Clipping, filling with heatBrush, padding 2.5dp and clipping again leaves a
                    // 2.5dp gradient ring. The photo inside is 163dp across within the 168dp
                    // circle.
                    Box(
                        Modifier
                            .size(168.dp)
                            .offset(y = (-46).dp)
                            .clip(CircleShape)
                            .background(heatBrush)
                            .padding(2.5.dp)
                            .clip(CircleShape),
                    ) {
                        AsyncImage(
                            model = card.photoUri,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
            card.photoUri != null -> AsyncImage(
                model = card.photoUri,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            else -> InitialsBackdrop(card.name)
        }

        // Bottom scrim keeps the name and bio legible over the photo.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.35f to Color.Transparent,
                        0.72f to Color(0xCC07060B),
                        1f to Color(0xF20B0A0F),
                    ),
                ),
        )

        // Box children stack in order, so this text sits above the scrim and the stamps below sit
        // above everything.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(24.dp),
        ) {
            // The gradient badge appears only when a profile is present.
            if (profile != null) {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .background(heatBrush)
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Bolt, null, tint = Color.White, modifier = Modifier.size(13.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("ON 2U", color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(10.dp))
            }

            // The name is weighted without fill, so a short name keeps the age right beside it. A
            // long name gives up space and ellipsizes after two lines instead of pushing the age
            // off the card.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    card.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = Color.White,
                    style = MaterialTheme.typography.displayMedium,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // A profile age of 0 or less falls back to the card's age.
                val age = profile?.age.takeIf { (it ?: 0) > 0 } ?: card.age
                // The fallback card age can itself be null or not positive; then no age or spacer
                // is shown.
                if (age != null && age > 0) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "$age",
                        color = Color.White.copy(alpha = .6f),
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
            }
            // Bio and ranking reason are exclusive. A non-blank bio hides the reason, and if both
            // are blank nothing is shown under the name.
            val bio = profile?.bio.orEmpty()
            when {
                bio.isNotBlank() -> {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        bio,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        color = Color.White.copy(alpha = .82f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                card.reason.isNotBlank() -> {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.AutoAwesome, null, tint = Ink.amber, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(card.reason, color = Color.White.copy(alpha = .72f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // The sign of offset picks the stamp. For example, offset 0.4 gives LIKE opacity 0.4 and
        // NOPE 0, offset -0.4 gives the reverse, and at 0 both are invisible.
        Stamp(this, "LIKE", Ink.mint, Alignment.TopStart, -12f, opacity = offset.coerceAtLeast(0f))
        Stamp(this, "NOPE", Ink.danger, Alignment.TopEnd, 12f, opacity = (-offset).coerceAtLeast(0f))
    }
}
