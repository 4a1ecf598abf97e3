/*
 * Renders the item screen from the ItemController state flow. s.page picks which view is drawn,
 * and every button only calls a controller method, so all navigation and writes happen in the
 * controller. While the controller's equipment sub-state is active, EquipmentRoute replaces the
 * whole body and nothing below it runs. The loading and saving flags gate almost every button, and
 * a draft marked uncertain freezes the form fields. Two small function classes turn controller
 * methods into the suspend lambdas that the snapshot picture and ItemUsage take.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

// Labels of the form fields; category has its own picker.
private val itemFieldLabels = mapOf(
    "name" to "Name (1–100 Zeichen)", "description" to "Beschreibung (bis 5000 Zeichen)",
    "quantity" to "Menge (1–1.000.000)", "origin" to "Herkunft", "condition" to "Zustand", "notes" to "Notizen",
)

/**
 * Private item templates and a character's inventory, one page of ItemPage at a time. While the
 * equipment of the open inventory is shown, it takes the whole screen and hands back on close.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ItemRoute(controller: ItemController) {
    // s is collected with the lifecycle, so it stops updating while the screen is not started.
    // Every branch below reads this one snapshot of ItemState.
    val s by controller.state.collectAsStateWithLifecycle()
    // The equipment sub-controller has its own state flow. It is read here only to decide whether
    // it takes over the screen.
    val equipment by controller.equipment.state.collectAsStateWithLifecycle()
    // The early return also skips the BackHandler below, so this screen registers no back handling
    // while equipment is active.
    if (equipment.active) {
        EquipmentRoute(controller.equipment)
        return
    }
    // Back leaves the page as the header's back does; it waits while a write runs.
    BackHandler(true) { if (!s.saving) controller.back() }
    // Keyed on controller, so the same adapter object survives recompositions and is passed
    // unchanged to every itemSnapshot call.
    val image = remember(controller) { ItemImageFunction(controller) }
    // This gates list and detail actions. The header back and the form cancel check only saving,
    // so they stay usable during a load.
    val enabled = !s.loading && !s.saving
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // A width of 840dp or more selects the tablet background and 32dp side padding. Anything
        // narrower gets the mobile background and 16dp.
        val tablet = maxWidth >= 840.dp
        Image(
            painterResource(if (tablet) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile),
            null,
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // The background image sits outside this padding and fills the whole box. The content is
        // inset from the system bars and the keyboard.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = if (tablet) 32.dp else 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(controller::back, Modifier.size(48.dp), enabled = !s.saving) {
                    Icon(painterResource(R.drawable.briteno_icon_back), "Zurück")
                }
                Image(
                    painterResource(R.drawable.briteno_logo_horizontal), "Briteno Characters",
                    Modifier.weight(1f).height(44.dp), contentScale = ContentScale.Fit,
                )
            }
            // Only this column scrolls, and weight gives it the height left under the header row,
            // so the back button and logo stay fixed.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(itemTitle(s), color = ink, style = MaterialTheme.typography.headlineMedium)
                // The character name appears only when the state is tied to a character, which is
                // the inventory side.
                if (s.characterId != null) Text(s.characterName, color = ice)
                if (s.loading || s.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
                s.notice?.let { Text(it, color = ice) }
                s.error?.let { BritenoPanel { Text(it, color = MaterialTheme.colorScheme.error) } }
                when (s.page) {
                    // CATALOG and PICK share one list. PICK swaps the new-template button for a
                    // hint and "Öffnen" for "Auswählen". select(item) is called in both cases, and
                    // the controller decides what follows.
                    ItemPage.CATALOG, ItemPage.PICK -> {
                        val picking = s.page == ItemPage.PICK
                        if (picking) Text("Private Vorlage wählen, die ins Inventar kommt.", color = muted)
                        else Button({ controller.editItem(true) }, enabled = enabled) { Text("Neue Vorlage") }
                        // The empty hint waits until loading has finished, so it does not show
                        // before the first result arrives.
                        if (s.items.isEmpty() && !s.loading) Text("Keine privaten Vorlagen.", color = muted)
                        s.items.forEach { item ->
                            BritenoPanel {
                                Text(item.name, style = MaterialTheme.typography.titleLarge)
                                // A blank category shows as "Ohne Kategorie"; the version is
                                // always printed.
                                Text("${item.category.ifBlank { "Ohne Kategorie" }} · Version ${item.version}", color = muted)
                                OutlinedButton({ controller.select(item) }, enabled = enabled) { Text(if (picking) "Auswählen" else "Öffnen") }
                            }
                        }
                        // The button appears only while hasMore is set and calls refresh(true).
                        // The plain refresh() passed to ItemUsage is a different call.
                        if (s.hasMore) OutlinedButton({ controller.refresh(true) }, enabled = enabled) { Text("Weitere laden") }
                    }
                    ItemPage.INVENTORY -> {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Button(controller::pick, enabled = enabled) { Text("Gegenstand hinzufügen") }
                            // Equipment also stays disabled while an error is shown, on top of the
                            // usual loading and saving lock.
                            OutlinedButton(controller::openEquipment, enabled = enabled && s.error == null) { Text("Ausrüstung") }
                        }
                        if (s.entries.isEmpty() && !s.loading) Text("Das Inventar ist leer.", color = muted)
                        s.entries.forEach { entry ->
                            BritenoPanel {
                                Text(entry.name, style = MaterialTheme.typography.titleLarge)
                                // The condition is appended with a separator only when it is not
                                // blank. Quantity 3 with condition "alt" gives "Menge 3 · alt"; a
                                // blank condition gives "Menge 3".
                                Text("Menge ${entry.quantity}${entry.condition.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}", color = muted)
                                OutlinedButton({ controller.select(entry) }, enabled = enabled) { Text("Öffnen") }
                            }
                        }
                        if (s.hasMore) OutlinedButton({ controller.refresh(true) }, enabled = enabled) { Text("Weitere laden") }
                    }
                    // A null selectedItem leaves the page empty below the header; the entry page
                    // below behaves the same way.
                    ItemPage.ITEM -> s.selectedItem?.let { item ->
                        BritenoPanel {
                            Text(item.name, style = MaterialTheme.typography.titleLarge)
                            Text("${item.category.ifBlank { "Ohne Kategorie" }} · Version ${item.version}", color = muted)
                            if (item.description.isNotBlank()) Text(item.description)
                            itemSnapshot(item.definitionSnapshot, image)
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Button({ controller.editItem() }, enabled = enabled) { Text("Bearbeiten") }
                            // The entry page uses the same controller::remove with a different
                            // label.
                            OutlinedButton(controller::remove, enabled = enabled) { Text("Archivieren") }
                        }
                        Text("Archivierte Vorlagen verschwinden aus der Liste; bestehendes Inventar bleibt erhalten.", color = muted)
                    }
                    ItemPage.ENTRY -> s.selectedEntry?.let { entry ->
                        BritenoPanel {
                            Text(entry.name, style = MaterialTheme.typography.titleLarge)
                            Text("Menge: ${entry.quantity}", color = ice)
                            if (entry.condition.isNotBlank()) Text("Zustand: ${entry.condition}")
                            if (entry.origin.isNotBlank()) Text("Herkunft: ${entry.origin}")
                            if (entry.notes.isNotBlank()) Text("Notizen: ${entry.notes}")
                            itemSnapshot(entry.definitionSnapshot, image)
                        }
                        // Keyed on controller and entry, so a different entry gets a new adapter
                        // bound to that entry's characterId.
                        val usage = remember(controller, entry) { ItemUsageLambda(controller, entry) }
                        // ItemUsage keys its own local state on entry.id. After a change that
                        // reached the server, it calls back into controller.refresh().
                        ItemUsage(entry.id, entry.definitionSnapshot, usage) { controller.refresh() }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Button(controller::editEntry, enabled = enabled) { Text("Bearbeiten") }
                            OutlinedButton(controller::remove, enabled = enabled) { Text("Entfernen") }
                        }
                    }
                    ItemPage.FORM -> s.draft?.let { draft ->
                        if (draft.kind == ItemFormKind.ADD) s.selectedItem?.let { Text("Vorlage: ${it.name}", color = ice) }
                        // An uncertain draft stays frozen; only an ADD may be sent again unchanged.
                        val editable = !s.saving && !draft.uncertain
                        // Fields are drawn in the iteration order of draft.values. "category" goes
                        // to the picker, and every other key gets a text field whose label falls
                        // back to the raw key when itemFieldLabels has no entry for it.
                        draft.values.forEach { (key, value) ->
                            if (key == "category") {
                                // The picker gets its error as a separate text line below it
                                // instead of an error state.
                                ItemCategory(value, { controller.change(key, it) }, editable)
                                s.errors[key]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            } else OutlinedTextField(
                                value, { controller.change(key, it) }, Modifier.fillMaxWidth(), enabled = editable,
                                label = { Text(itemFieldLabels[key] ?: key) }, isError = key in s.errors,
                                supportingText = s.errors[key]?.let { { Text(it) } },
                                keyboardOptions = if (key == "quantity") KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                                minLines = if (key in setOf("description", "notes")) 3 else 1,
                            )
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The label depends only on uncertain. For an uncertain draft the
                            // button is enabled only for the ADD kind, and then it resends the
                            // values the disabled fields still hold.
                            Button(controller::save, enabled = !s.saving && (!draft.uncertain || draft.kind == ItemFormKind.ADD)) {
                                Text(if (draft.uncertain) "Dieselbe Anfrage erneut senden" else "Speichern")
                            }
                            OutlinedButton(controller::back, enabled = !s.saving) { Text("Abbrechen") }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * On the form page, a draft that is neither ADD nor ENTRY is a template draft. It is titled as new
 * when it has no id, and as an edit otherwise.
 */
private fun itemTitle(s: ItemState) = when (s.page) {
    ItemPage.CATALOG -> "Private Vorlagen"
    ItemPage.PICK -> "Vorlage hinzufügen"
    ItemPage.INVENTORY -> "Inventar"
    ItemPage.ITEM -> "Private Vorlage"
    ItemPage.ENTRY -> "Inventareintrag"
    ItemPage.FORM -> when (s.draft?.kind) {
        ItemFormKind.ADD -> "Zum Inventar hinzufügen"
        ItemFormKind.ENTRY -> "Eintrag bearbeiten"
        else -> if (s.draft?.id == null) "Neue Vorlage" else "Vorlage bearbeiten"
    }
}

// The stored item definition as text, with its picture when it has one. The definition sits
// either directly in the snapshot or inside its payload.
@Composable
private fun ColumnScope.itemSnapshot(snapshot: String?, image: suspend (String) -> String) {
    if (snapshot == null) return
    val text = remember(snapshot) {
        // The parse is remembered per snapshot string. Invalid JSON, or a throw from
        // workshopDescription, gives null and only drops the text. SnapshotImage still receives
        // the raw snapshot.
        runCatching { workshopDescription(JSONObject(snapshot).let { it.optJSONObject("payload") ?: it }.toString()) }.getOrNull()
    }
    text?.let { Text(it, color = muted) }
    SnapshotImage(snapshot, image)
}

/**
 * Adapts controller.image to a suspend function value for callers expecting (String) -> String.
 */
private class ItemImageFunction(
    private val controller: ItemController,
) : suspend (String) -> String {
    override suspend operator fun invoke(id: String): String = controller.image(id)
}

/**
 * The character always comes from entry, so callers pass only route and body.
 */
private class ItemUsageLambda(
    private val controller: ItemController,
    private val entry: InventoryItem,
) : suspend (String, String?) -> String {
    /**
     * characterId is read from the entry captured at construction. That is why ItemRoute rebuilds
     * this object whenever the entry changes.
     */
    override suspend operator fun invoke(route: String, body: String?): String = controller.usage(entry.characterId, route, body)
}
