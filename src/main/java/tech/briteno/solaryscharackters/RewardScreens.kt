/*
 * Shows the quest reward flow: RewardRoute collects the controller's reward and inventory state
 * and either hands the whole screen to the item inventory or renders RewardScreen with controller
 * methods as callbacks. RewardScreen has two modes chosen by whether the context has a member:
 * offering one of the user's item templates with a quantity to that member, or, as the player,
 * picking an open offer and a target character to accept it. Selection callbacks fire directly.
 * Sending and accepting only happen from a confirmation dialog driven by the local `confirm` flag.
 * While saving, back navigation and every input are disabled.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

// --- Composable screen renderers ---

@Composable
fun RewardRoute(controller: RewardController) {
    // Both flows are collected with lifecycle awareness, so collection stops while the host
    // lifecycle is below the started state.
    val state by controller.state.collectAsStateWithLifecycle()
    val inventory by controller.inventory.state.collectAsStateWithLifecycle()
    // An open inventory replaces the reward UI entirely, and the early return keeps RewardScreen
    // out of composition until the inventory state reports it is no longer visible.
    if (inventory.visible) {
        ItemRoute(controller.inventory)
        return
    }
    // onInventory resolves the id against the current character list so the inventory opens with
    // the character's name. An id no longer in the list does nothing.
    RewardScreen(
        state,
        onBack = controller::close,
        onRefresh = controller::refresh,
        onItem = controller::chooseItem,
        onQuantity = controller::quantity,
        onOffer = controller::chooseOffer,
        onCharacter = controller::chooseCharacter,
        onSend = controller::offer,
        onAccept = controller::accept,
        onInventory = { id ->
            state.characters.firstOrNull { it.id == id }?.let { character ->
                controller.inventory.open(character.id, character.name)
            }
        },
        loadImage = controller::image,
    )
}

/**
 * Every callback defaults to a no-op, so the screen can be rendered from a RewardState alone. The
 * default loadImage throws IllegalStateException instead of returning an image string.
 */
@Composable
fun RewardScreen(
    s: RewardState,
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onItem: (String) -> Unit = {},
    onQuantity: (String) -> Unit = {},
    onOffer: (String) -> Unit = {},
    onCharacter: (String) -> Unit = {},
    onSend: () -> Unit = {},
    onAccept: () -> Unit = {},
    onInventory: (String) -> Unit = {},
    loadImage: suspend (String) -> String = { throw IllegalStateException("Bild nicht verfügbar") },
) {
    // The remember keys mean any change to context, offer, item, character, quantity or ready
    // creates a fresh false flag. An open dialog therefore closes if a refresh or edit changes the
    // selection it summarises.
    var confirm by remember(
        s.context, s.offerId, s.itemId, s.characterId, s.quantity, s.ready,
    ) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Opening the dialog ends editing of the quantity field and hides the soft keyboard so it does
    // not stay over the dialog.
    LaunchedEffect(confirm) {
        if (confirm) {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }
    // This single gate is used for every button and the quantity field: the state must be ready,
    // with no load and no save in progress.
    val ready = s.ready && !s.loading && !s.saving
    // A non-null member switches the screen into offering mode; otherwise it is the player's view
    // of offers made to them.
    val member = s.context?.member != null
    // Only open offers resolve. If offerId points at an accepted or blocked offer, selectedOffer
    // is null, which hides the character picker and empties the player's dialog summary.
    val selectedOffer = s.offers.firstOrNull { it.id == s.offerId && !it.accepted && !it.blocked }
    val item = s.items.firstOrNull { it.id == s.itemId }
    val character = s.characters.firstOrNull { it.id == s.characterId }
    // The raw text is parsed and range-checked: "250" gives 250, while "", "0", "abc" and
    // "1000001" all give null. Null marks the field as an error and disables preparing the offer.
    val quantity = s.quantity.toIntOrNull()?.takeIf { it in 1..1_000_000 }
    // System back is swallowed while a save is running, matching the disabled back icon.
    BackHandler { if (!s.saving) onBack() }
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // The wide layout needs both room and a moderate font scale. A 900dp tablet at font scale
        // 1.5 still gets the mobile background, 16dp padding and single-column lists.
        val wide = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.30f
        Image(
            painterResource(if (wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile),
            null,
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // safeDrawingPadding and imePadding keep the content clear of system bars and the
        // on-screen keyboard.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = if (wide) 32.dp else 16.dp)) {
            Row {
                IconButton(onBack, enabled = !s.saving) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
                Image(painterResource(R.drawable.briteno_logo_horizontal), "Briteno Characters", Modifier.weight(1f).height(48.dp))
            }
            // weight(1f) gives the scrolling body all height left under the header row, so the
            // header stays fixed.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("reward-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(if (member) "Item-Belohnung anbieten" else "Deine Questbelohnungen", color = ink, style = MaterialTheme.typography.headlineMedium)
                Text(s.context?.title.orEmpty(), color = ice)
                if (member) Text("Für ${s.context?.memberName} · bestätigte Revision ${s.context?.revision}", color = ice)
                Text("Ein Angebot verändert noch kein Inventar. Erst die ausdrückliche Spielerannahme erstellt eine private Vorlagenkopie und einen Inventareintrag.", color = muted)
                if (s.loading || s.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
                s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                s.notice?.let { Text(it, color = ice) }
                TextButton(onRefresh, enabled = !s.loading && !s.saving) { Text("Neu laden") }

                // This uses s.ready rather than `ready`, so the form stays visible but disabled
                // during a reload or save.
                if (member && s.ready) {
                    // With a pending body, the normal form is replaced. The retry button opens the
                    // same confirmation dialog, whose confirm still calls onSend.
                    if (s.pendingBody != null) {
                        BritenoPanel {
                            Text("Vorheriges Angebot noch nicht sicher bestätigt. Prüfe zuerst die unten geladenen Angebote. Eine erneute Bestätigung verwendet denselben Anfrageschlüssel und erzeugt kein Duplikat.")
                            Button({ confirm = true }, enabled = ready) { Text("Weitere Bestätigung versuchen") }
                        }
                    } else {
                        Text("Eigene aktive Itemvorlage auswählen", color = ice)
                        if (s.items.isEmpty()) Text("Keine aktiven eigenen Vorlagen. Lege zuerst eine private Vorlage in der Item-Datenbank an.", color = muted)
                        // Items are laid out two per row when wide. Five items give rows of 2, 2
                        // and 1, and the lone button's weight makes it span the whole row.
                        s.items.chunked(if (wide) 2 else 1).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                row.forEach { t ->
                                    OutlinedButton({ onItem(t.id) }, Modifier.weight(1f).testTag("reward-item-${t.id}"), enabled = ready) {
                                        Text("${if (s.itemId == t.id) "✓ " else ""}${t.name}")
                                    }
                                }
                            }
                        }
                        // The detail panel only appears when itemId matches a loaded item. The
                        // category falls back to a placeholder when blank.
                        item?.let {
                            BritenoPanel {
                                Text(it.name); Text(it.description)
                                it.definitionSnapshot?.let { d -> Text(workshopDescription(d)); SnapshotImage(d, loadImage) }
                                Text(it.category.ifBlank { "Keine Kategorie" }, color = muted)
                            }
                        }
                        // The field shows s.quantity and passes each raw edit to onQuantity.
                        // Validation here is only the error styling from the parsed value above.
                        OutlinedTextField(s.quantity, onQuantity, Modifier.testTag("reward-quantity"), enabled = ready, label = { Text("Menge") }, supportingText = { Text("1 bis 1.000.000") }, isError = quantity == null, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        // Preparing an offer requires a resolved item and a quantity inside
                        // 1..1,000,000, besides the general ready gate.
                        Button({ confirm = true }, enabled = ready && item != null && quantity != null) { Text("Angebot vorbereiten") }
                    }
                }

                Text(if (member) "Bisherige Angebote für dieses Mitglied" else "Deine Angebote zu dieser Quest", color = ice, style = MaterialTheme.typography.titleLarge)
                if (s.ready && s.offers.isEmpty()) Text("Noch keine Belohnungsangebote.", color = muted)
                // Offers use the same one-or-two-column chunking as the item templates.
                s.offers.chunked(if (wide) 2 else 1).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { offer ->
                            BritenoPanel(Modifier.weight(1f)) {
                                Text(offer.name, style = MaterialTheme.typography.titleLarge); Text(offer.description)
                                offer.definitionSnapshot?.let { d -> Text(workshopDescription(d)); SnapshotImage(d, loadImage) }
                                Text(offer.category.ifBlank { "Keine Kategorie" }, color = muted)
                                Text("Menge: ${offer.quantity}", color = ice)
                                Text(if (offer.accepted) "Angenommen" else if (offer.blocked) "Dauerhaft gesperrt – Questabschluss korrigiert" else "Offenes Angebot", color = ice)
                                // Only players see a select button, and only on offers that are
                                // neither accepted nor blocked.
                                if (!member && !offer.accepted && !offer.blocked) {
                                    OutlinedButton({ onOffer(offer.id) }, Modifier.testTag("reward-select-${offer.id}"), enabled = ready) {
                                        Text(if (selectedOffer?.id == offer.id) "Ausgewählt" else "Charakter auswählen")
                                    }
                                }
                            }
                        }
                    }
                }
                // The character picker appears only for a player with an open offer selected and a
                // ready state.
                if (!member && selectedOffer != null && s.ready) {
                    Text("Eigener Zielcharakter für ${selectedOffer.name}", color = ice, style = MaterialTheme.typography.titleLarge)
                    if (s.characters.isEmpty()) Text("Keine eigenen Charaktere. Erstelle zuerst einen Charakter; das Angebot bleibt offen.", color = muted)
                    s.characters.forEach { t ->
                        OutlinedButton({ onCharacter(t.id) }, Modifier.fillMaxWidth().testTag("reward-character-${t.id}"), enabled = ready) {
                            // The first eight characters of the id are shown so characters with
                            // equal names can be told apart.
                            Text("${if (s.characterId == t.id) "✓ " else ""}${t.name} · ${t.id.take(8)}")
                        }
                    }
                    // Accepting needs a characterId that matches a character in the loaded list.
                    Button({ confirm = true }, enabled = ready && character != null) { Text("Angebot annehmen") }
                }
                if (!member && s.ready) {
                    // Once any offer is accepted, one inventory button is shown per character,
                    // because the shown offer data carries no target character to pick from.
                    if (s.offers.any { x -> x.accepted }) { Text("Angenommene Angebote bleiben bestätigt. Wähle dein Inventar zum Prüfen; der Angebotsvertrag nennt keinen Zielcharakter.", color = muted); s.characters.forEach { t -> TextButton({ onInventory(t.id) }, enabled = ready) { Text("Inventar: ${t.name}") } } }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // The dialog summarises the item and quantity for members, or the selected offer and target
    // character for players. Its confirm button clears the flag before calling onSend or onAccept,
    // and it is disabled while not ready.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(if (member) "Belohnungsangebot bestätigen?" else "Übernahme bestätigen?") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) {
                (if (member) item?.definitionSnapshot else selectedOffer?.definitionSnapshot)?.let { d -> Text(workshopDescription(d)); SnapshotImage(d, loadImage) }
                Text("Quest: ${s.context?.title}")
                // When a body is pending, the item name and quantity are replaced by a notice
                // about matching the earlier request, since the form that holds them is hidden in
                // that case.
                if (member) { Text("Empfänger: ${s.context?.memberName}"); Text(s.pendingBody?.let { "Die vorherige unveränderte Anfrage wird mit demselben Schlüssel abgeglichen." } ?: "${item?.name} · Menge ${s.quantity}"); Text("Das private Spielerinventar bleibt unverändert, bis der Spieler annimmt.") }
                else { Text("${selectedOffer?.name} · Menge ${selectedOffer?.quantity}"); Text("Ziel: ${character?.name} (${character?.id})"); Text("Erstellt eine private Vorlage und einen Inventareintrag. Keine Rücknahme verfügbar.") }
            } },
            dismissButton = { TextButton({ confirm = false }) { Text("Prüfen") } },
            confirmButton = { TextButton({ confirm = false; if (member) onSend() else onAccept() }, enabled = ready) { Text(if (member) "Angebot bestätigen" else "Jetzt übernehmen") } },
        )
    }
}
