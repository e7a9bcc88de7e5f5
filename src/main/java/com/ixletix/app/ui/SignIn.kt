package com.ixletix.app.ui

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixletix.app.Api
import com.ixletix.app.Countries
import com.ixletix.app.Country
import com.ixletix.app.Ink
import com.ixletix.app.UiState
import com.ixletix.app.heatBrush
import com.ixletix.app.prepareJpeg
import kotlinx.coroutines.launch

/** Step 1: country + number; the view model checks the number and shows state.error. */
@Composable
fun PhoneScreen(state: UiState, onSend: (String) -> Unit) {
    val ctx = LocalContext.current
    var country by remember { mutableStateOf(Countries.deviceDefault(ctx)) }
    var number by rememberSaveable { mutableStateOf("") }
    var picking by remember { mutableStateOf(false) }
    BackHandler(enabled = picking) { picking = false }
    if (picking) {
        CountryPicker { country = it; picking = false }
        return
    }
    Funnel("What's your number?", "We'll text you a code to check it's yours.") {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.height(56.dp).clip(RoundedCornerShape(16.dp)).background(Ink.surface)
                    .border(1.dp, Ink.stroke, RoundedCornerShape(16.dp)).clickable { picking = true }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Text("${country.flag} +${country.dial}", color = Ink.text, style = MaterialTheme.typography.titleMedium) }
            Spacer(Modifier.width(10.dp))
            Field(number, { number = it }, "Phone number", Modifier.weight(1f), country.example, digits = true)
        }
        Spacer(Modifier.height(22.dp))
        HeatButton("Send code", Modifier.fillMaxWidth(), loading = state.busy) {
            onSend("+" + country.dial + number)
        }
        ErrorLine(state.error)
    }
}

@Composable
private fun CountryPicker(onPick: (Country) -> Unit) {
    var query by remember { mutableStateOf("") }
    val found = remember(query) { Countries.search(query) }
    Column(Modifier.fillMaxSize().background(Ink.bg).systemBarsPadding().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(16.dp))
        Field(query, { query = it }, "Search country")
        LazyColumn(Modifier.fillMaxSize()) {
            items(found) { c ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPick(c) }.padding(vertical = 14.dp, horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(c.flag, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(14.dp))
                    Text(c.name, Modifier.weight(1f), color = Ink.text, style = MaterialTheme.typography.bodyLarge)
                    Text("+${c.dial}", color = Ink.muted, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

@Composable
fun OtpScreen(state: UiState, onVerify: (String) -> Unit, onChangeNumber: () -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    Funnel("Enter the code", "Code sent to ${state.otpSentTo.orEmpty()}") {
        Field(code, { code = it.take(6) }, "Code", digits = true)
        Spacer(Modifier.height(22.dp))
        HeatButton("Verify", Modifier.fillMaxWidth(), loading = state.busy) { onVerify(code) }
        Spacer(Modifier.height(10.dp))
        GhostButton("Change number", Modifier.fillMaxWidth(), onChangeNumber)
        ErrorLine(state.error)
    }
}

@Composable
fun PermissionScreen(state: UiState, onResult: (Boolean) -> Unit) {
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onResult(it[Manifest.permission.READ_CONTACTS] == true)
    }
    Funnel(
        "Your deck is your contacts",
        "2U builds your deck right here on this phone, from the people you've saved. " +
            "We store a code for each number, never the number.",
    ) {
        HeatButton("Allow contacts", Modifier.fillMaxWidth(), loading = state.busy) {
            val perms = listOfNotNull(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
            )
            ask.launch(perms.toTypedArray())
        }
        ErrorLine(state.error)
    }
}

/** Setup (first run) and edit (from Me); the fields start from the saved profile. */
@Composable
fun ProfileScreen(
    state: UiState,
    editing: Boolean,
    onSave: (String, String, String, String, Int, ByteArray?) -> Unit,
    onClose: (() -> Unit)?,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf(state.myName) }
    var bio by rememberSaveable { mutableStateOf(state.myBio) }
    var age by rememberSaveable { mutableStateOf(if (state.myAge > 0) "${state.myAge}" else "") }
    var gender by rememberSaveable { mutableStateOf(state.myGender) }
    var pref by rememberSaveable { mutableStateOf(state.myPref) }
    var picked by remember { mutableStateOf<Uri?>(null) }
    var jpeg by remember { mutableStateOf<ByteArray?>(null) }
    var preparing by remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            picked = uri
            preparing = true
            scope.launch { jpeg = prepareJpeg(ctx, uri); preparing = false }
        }
    }
    Funnel(if (editing) "Edit profile" else "Your profile", "Only people who have your number can see this.") {
        Box(
            Modifier.size(116.dp).clip(CircleShape).background(heatBrush).padding(3.dp)
                .clip(CircleShape).background(Ink.surface).clickable { pick.launch("image/*") },
            contentAlignment = Alignment.Center,
        ) {
            val photo = picked ?: Api.mediaUrl(state.myPhoto)
            if (photo != null) {
                AsyncImage(model = photo, contentDescription = "Your photo", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Rounded.AddAPhoto, "Add photo", Modifier.size(36.dp), tint = Ink.dim)
            }
        }
        Spacer(Modifier.height(22.dp))
        Field(name, { name = it }, "Name")
        Spacer(Modifier.height(10.dp))
        Field(bio, { bio = it }, "Bio", singleLine = false)
        Spacer(Modifier.height(10.dp))
        Field(age, { age = it.take(3) }, "Age", digits = true)
        Spacer(Modifier.height(22.dp))
        SectionLabel("I am", Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Chip("Man", gender == "m") { gender = "m" }
            Chip("Woman", gender == "f") { gender = "f" }
        }
        Spacer(Modifier.height(18.dp))
        SectionLabel("Show me", Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Chip("Men", pref == "m") { pref = "m" }
            Chip("Women", pref == "f") { pref = "f" }
            Chip("Everyone", pref == "a") { pref = "a" }
        }
        Spacer(Modifier.height(26.dp))
        // Same order as SaveProfileFunction and saveProfile: name, bio, gender, pref, age, photo.
        HeatButton("Save", Modifier.fillMaxWidth(), loading = state.busy || preparing) {
            onSave(name, bio, gender, pref, age.toIntOrNull() ?: 0, jpeg)
        }
        if (onClose != null) {
            Spacer(Modifier.height(10.dp))
            GhostButton("Cancel", Modifier.fillMaxWidth(), onClose)
        }
        ErrorLine(state.error)
    }
}

/** The funnel's shared frame: aurora, wordmark, title and a line of help. */
@Composable
private fun Funnel(title: String, help: String, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Ink.bg)) {
        AuroraBackground(intensity = 0.5f)
        Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(36.dp))
            Wordmark(56)
            Spacer(Modifier.height(22.dp))
            Text(title, color = Ink.text, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(help, color = Ink.muted, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            content()
            Spacer(Modifier.height(36.dp))
        }
    }
}

/** A text field labelled and tagged with [label], so tests find it by either. */
@Composable
private fun Field(
    value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(),
    placeholder: String? = null, digits: Boolean = false, singleLine: Boolean = true,
) {
    TextField(
        value, { onChange(if (digits) it.filter(Char::isDigit) else it) }, modifier.testTag(label),
        label = { Text(label) },
        placeholder = if (placeholder != null) { { Text(placeholder) } } else null,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.Number else KeyboardType.Text),
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Ink.surface, unfocusedContainerColor = Ink.surface,
            focusedTextColor = Ink.text, unfocusedTextColor = Ink.text, cursorColor = Ink.rose,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            focusedLabelColor = Ink.muted, unfocusedLabelColor = Ink.dim,
            focusedPlaceholderColor = Ink.dim, unfocusedPlaceholderColor = Ink.dim,
        ),
    )
}

@Composable
private fun ErrorLine(error: String?) {
    if (error == null) return
    Spacer(Modifier.height(14.dp))
    Text(error, color = Ink.danger, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
}
