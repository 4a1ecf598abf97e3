/*
 * Renders the whole character area from one CharactersState snapshot and picks exactly one panel
 * on each composition. When a draft exists, BritenoScreen hands the full screen to the editor.
 * Otherwise it draws the logo, a progress bar, an error card and the message, then chooses
 * registration, sign-in, detail or list in that order of priority. The private panels keep only
 * local text input and pass every action out through the callbacks, and the loading flag disables
 * most of their inputs. summary builds the one-line subtitle that list cards and the detail header
 * share.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * The character screen MainActivity falls back to: sign-in and registration while signed out, then
 * the character list, a character's detail with the ways into the other areas, and the character
 * editor while a draft is open. Every action goes to the view model through the callbacks;
 * detailExtra is drawn under an open character (the action summary).
 */
@Composable
fun BritenoScreen(
    state: CharactersState,
    onLogin: (String, String, Boolean) -> Unit,
    onLogout: () -> Unit,
    onCreate: () -> Unit,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    onRegister: (String, String, String) -> Unit,
    onShowRegistration: (Boolean) -> Unit,
    onAccount: () -> Unit,
    onUpdates: () -> Unit,
    onSave: () -> Unit,
    onEdit: () -> Unit,
    onDismissError: () -> Unit,
    onCraft: () -> Unit,
    onSpellbook: () -> Unit,
    onWorkshop: () -> Unit,
    onInventory: () -> Unit,
    onCharacterInventory: () -> Unit,
    onCampaigns: () -> Unit,
    onChange: (String, String) -> Unit,
    onRefresh: () -> Unit,
    onCloseEditor: () -> Unit,
    detailExtra: @Composable () -> Unit,
) {
    // An open draft takes the whole screen; list and detail stay as they were behind it.
    state.editor?.let {
        // The return skips the Box entirely, so the logo, error card and message are not drawn
        // while the editor is open.
        CharacterEditorScreen(it, onChange, onSave, onCloseEditor)
        return
    }
    // System-bar padding is applied before scrolling and the 16 dp padding after it. The content
    // therefore scrolls inside the safe area, and the inner padding scrolls along with it.
    Box(Modifier.fillMaxSize().background(background)) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.briteno_logo_horizontal),
                contentDescription = "Briteno Characters",
                modifier = Modifier.height(44.dp).fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
            // The bar only signals activity. The panels below read state.loading themselves to
            // disable their own buttons.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { error ->
                BritenoPanel {
                    // A polite live region makes screen readers announce the error when it
                    // appears, after any speech already in progress.
                    Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                    TextButton(onClick = onDismissError) { Text("Hinweis schließen") }
                }
            }
            // The message uses the same polite live region, so a success text is announced the
            // same way an error is.
            state.message?.let { Text(it, color = ice, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            when {
                // Order matters here. The registration flag only counts while signed out, so a
                // leftover showRegistration after sign-in has no effect, and a selected id wins
                // over the list.
                !state.signedIn && state.showRegistration -> RegistrationPanel(state, onRegister, onShowRegistration)
                !state.signedIn -> SignInPanel(state, onLogin, onShowRegistration, onAccount, onUpdates)
                // Detail is chosen by selectedId alone, so it shows even before the detail has
                // arrived, and DetailPanel handles the null case itself.
                state.selectedId != null -> DetailPanel(state, onBack, onEdit, onCraft, onSpellbook, onCharacterInventory, onWorkshop, onCampaigns, detailExtra)
                else -> ListPanel(state, onLogout, onCreate, onOpen, onRefresh, onAccount, onUpdates, onWorkshop, onInventory, onCampaigns)
            }
        }
    }
}

/**
 * Keeps the typed name, password and stay-signed-in choice locally and hands them to onLogin only
 * when the button is pressed.
 */
@Composable
private fun SignInPanel(
    state: CharactersState,
    onLogin: (String, String, Boolean) -> Unit,
    onShowRegistration: (Boolean) -> Unit,
    onAccount: () -> Unit,
    onUpdates: () -> Unit,
) {
    // Seeded from the state, so the name of a just created account is already filled in.
    var username by rememberSaveable(state.username) { mutableStateOf(state.username) }
    // The password is kept only in memory and is gone after recreation.
    var password by androidx.compose.runtime.remember { mutableStateOf("") }
    // The stay-signed-in box starts unchecked on each fresh entry but keeps its value across
    // rotation.
    var remember by rememberSaveable { mutableStateOf(false) }
    BritenoPanel(title = "Anmelden", subtitle = "Melde dich mit deinem Briteno-Konto an.") {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Benutzername") }, singleLine = true, enabled = !state.loading)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") }, singleLine = true, enabled = !state.loading,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(remember, { remember = it }, enabled = !state.loading)
            Text("Angemeldet bleiben")
        }
        // The note about session storage appears only while the box is ticked.
        if (remember) Text("Die Sitzung wird verschlüsselt nur auf diesem Gerät gespeichert.", color = muted)
        // Blank names and empty passwords are ignored by the view model; the button says so first.
        Button(
            onClick = { onLogin(username, password, remember) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.loading && username.isNotBlank() && password.isNotEmpty(),
        ) { Text(if (state.loading) "Anmeldung läuft …" else "Anmelden") }
        // Switching to registration goes through the view model's flag, not local state.
        // BritenoScreen's when then picks RegistrationPanel on the next composition.
        TextButton(onClick = { onShowRegistration(true) }, enabled = !state.loading) { Text("Neues Konto erstellen") }
        TextButton(onClick = onAccount) { Text("Konto wiederherstellen oder Support") }
        TextButton(onClick = onUpdates) { Text("Updates") }
    }
}

/**
 * Unlike sign-in, the button here is gated only on loading. The panel does not check the length
 * rules shown in the subtitle or whether the two passwords match; it passes all three strings to
 * onRegister as typed.
 */
@Composable
private fun RegistrationPanel(
    state: CharactersState,
    onRegister: (String, String, String) -> Unit,
    onShowRegistration: (Boolean) -> Unit,
) {
    // The name starts empty rather than from state.username, and only the name survives
    // recreation. Both password fields live only in memory.
    var username by rememberSaveable { mutableStateOf("") }
    var password by androidx.compose.runtime.remember { mutableStateOf("") }
    var confirmation by androidx.compose.runtime.remember { mutableStateOf("") }
    BritenoPanel(title = "Konto erstellen", subtitle = "3–50 Zeichen: Buchstaben, Zahlen, Punkt, Bindestrich, Unterstrich. Passwort 15–200 Zeichen.") {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Benutzername") }, singleLine = true, enabled = !state.loading)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") }, singleLine = true, enabled = !state.loading,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        OutlinedTextField(
            confirmation, { confirmation = it }, Modifier.fillMaxWidth(), label = { Text("Passwort wiederholen") }, singleLine = true, enabled = !state.loading,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(
            onClick = { onRegister(username, password, confirmation) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.loading,
        ) { Text(if (state.loading) "Konto wird erstellt …" else "Konto erstellen") }
        // Going back to sign-in only clears the flag. The name typed here is not carried over to
        // the sign-in field.
        TextButton(onClick = { onShowRegistration(false) }, enabled = !state.loading) { Text("Zur Anmeldung") }
    }
}

/**
 * Draws the action card first, then one card per character. The character cards sit outside that
 * card and are emitted straight into BritenoScreen's scrolling column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ListPanel(
    state: CharactersState,
    onLogout: () -> Unit,
    onCreate: () -> Unit,
    onOpen: (String) -> Unit,
    onRefresh: () -> Unit,
    onAccount: () -> Unit,
    onUpdates: () -> Unit,
    onWorkshop: () -> Unit,
    onInventory: () -> Unit,
    onCampaigns: () -> Unit,
) {
    BritenoPanel(title = "Meine Charaktere", subtitle = "Angemeldet als ${state.username}") {
        // FlowRow wraps the eight buttons onto more lines on narrow screens. Only the spacing
        // between buttons within a line is set.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A save whose result is unclear blocks new characters until the list is reloaded.
            Button(onClick = onCreate, enabled = !state.loading && !state.writeReconciliationRequired) { Text("Neuer Charakter") }
            OutlinedButton(onClick = onRefresh, enabled = !state.loading) { Text("Liste aktualisieren") }
            // The navigation buttons stay enabled while loading. Only create, refresh and logout
            // wait for loading to finish.
            OutlinedButton(onClick = onCampaigns) { Text("Kampagnen") }
            OutlinedButton(onClick = onWorkshop) { Text("Werkstatt") }
            OutlinedButton(onClick = onInventory) { Text("Gegenstände") }
            OutlinedButton(onClick = onAccount) { Text("Konto & Sicherheit") }
            OutlinedButton(onClick = onUpdates) { Text("Updates") }
            TextButton(onClick = onLogout, enabled = !state.loading) { Text("Abmelden") }
        }
        if (state.writeReconciliationRequired) Text(
            "Die letzte Speicherung ist unbestätigt. Lade die Liste neu und prüfe das Ergebnis, bevor du einen weiteren Charakter anlegst.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The empty hint waits for loading to finish, so it does not flash before the first list
    // arrives.
    if (state.characters.isEmpty() && !state.loading) Text("Noch keine Charaktere. Lege deinen ersten Charakter an.", color = muted)
    state.characters.forEach { character ->
        BritenoPanel {
            // Each card is a single button that passes only the character's id to onOpen. The
            // card's contents are not handed on.
            TextButton(onClick = { onOpen(character.id) }, modifier = Modifier.fillMaxWidth(), enabled = !state.loading) {
                Column(Modifier.fillMaxWidth()) {
                    Text(character.name, style = MaterialTheme.typography.titleMedium)
                    Text(summary(character), color = muted)
                }
            }
        }
    }
}

/**
 * Shows the header with its area buttons, the stats card, an optional profile card and then
 * detailExtra. All of these are siblings in the caller's column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailPanel(
    state: CharactersState,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onCraft: () -> Unit,
    onSpellbook: () -> Unit,
    onCharacterInventory: () -> Unit,
    onWorkshop: () -> Unit,
    onCampaigns: () -> Unit,
    detailExtra: @Composable () -> Unit,
) {
    val character = state.detail
    if (character == null) {
        // The detail is still loading or could not be loaded; the error above says which.
        BritenoPanel(title = "Charakter", onBack = onBack) {
            Text(if (state.loading) "Charakter wird geladen …" else "Charakter nicht geladen.", color = muted)
        }
        return
    }
    BritenoPanel(title = character.name, subtitle = summary(character), onBack = onBack) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only editing waits for loading; the area buttons stay active throughout.
            Button(onClick = onEdit, enabled = !state.loading) { Text("Bearbeiten") }
            OutlinedButton(onClick = onCraft) { Text("Handwerk") }
            OutlinedButton(onClick = onSpellbook) { Text("Zauberbuch") }
            OutlinedButton(onClick = onCharacterInventory) { Text("Inventar") }
            OutlinedButton(onClick = onWorkshop) { Text("Werkstatt") }
            OutlinedButton(onClick = onCampaigns) { Text("Kampagnen") }
        }
    }
    // Passing title = null gives a bare card, so the section heading is drawn as ordinary content
    // instead.
    BritenoPanel(title = null) {
        Text("Werte", style = MaterialTheme.typography.titleMedium)
        Text("TP: ${character.hpCurrent} / ${character.hpMax} · XP: ${character.xpCurrent}")
        Text("Übungsbonus: ${character.proficiencyBonus.signed()} · Point Buy: ${character.pointBuyTotal} · Attributsverbesserungen: ${character.abilityImprovementPoints}")
        // A null or blank formula hides the line instead of showing an empty label.
        character.hpDevelopmentFormula?.takeIf { it.isNotBlank() }?.let { Text("TP-Entwicklung: $it", color = muted) }
        character.abilities.forEach { Text("${it.label}: ${it.value} (${it.modifier.signed()})") }
    }
    // listOfNotNull drops only null fields. An empty string still produces a line such as "Volk:
    // ".
    val profile = listOfNotNull(
        character.species?.let { "Volk: $it" },
        character.origin?.let { "Herkunft: $it" },
        character.role?.let { "Rolle: $it" },
        character.notes?.let { "Notizen: $it" },
    )
    // The card is skipped only when both the profile list and storyFields are empty.
    if (profile.isNotEmpty() || character.storyFields.isNotEmpty()) BritenoPanel {
        Text("Profil & Story", style = MaterialTheme.typography.titleMedium)
        profile.forEach { Text(it) }
        // Story fields appear in editorFields order with its labels, and keys not listed in
        // editorFields never show. getValue cannot throw here because the filter already required
        // the key to be present.
        editorFields.filter { character.storyFields[it.key]?.isNotBlank() == true }.forEach {
            Text("${it.label}: ${character.storyFields.getValue(it.key)}")
        }
    }
    // detailExtra comes last, below the profile. It is reached only once a detail is loaded,
    // because the null case returned earlier.
    detailExtra()
}

// One line under a character's name: level, class and specialization, species.
private fun summary(character: BritenoCharacter) = listOfNotNull(
    "Stufe ${character.level}",
    character.className?.let { clazz -> character.specialization?.let { "$clazz · $it" } ?: clazz },
    character.species,
).joinToString(" · ")
