/*
 * Renders the item workshop screen. WorkshopRoute collects the controller's state and binds each
 * controller action to a callback. WorkshopScreen is stateless and, from the state flags, draws
 * the draft editor, a published item, or the draft list with the global catalogue. When `confirm`
 * is set, it also shows a confirmation dialog driven by that action string. Data flows one way:
 * WorkshopState comes in, and user intents leave through callbacks. The only local state is the
 * image-consent flag. Payloads are JSON strings that are reparsed with org.json on each
 * composition. Buttons are gated on the busy, uncertain and dirty flags, so finishing and
 * previewing are only reachable once edits are saved.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.panel

// Watches the workshop state and hands it, with the controller's actions, to WorkshopScreen.
@Composable
internal fun WorkshopRoute(
    c: WorkshopController,
    onPrivate: () -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates are not drawn while the screen is in the background.
    val uiState = c.state.collectAsStateWithLifecycle()
    // The image slot gets the image id and the editable flag; images load and upload through
    // the controller, bound to the user and the open draft.
    WorkshopScreen(
        state = uiState.value,
        onBack = c::back,
        onRefresh = c::refresh,
        onCreate = c::create,
        onSelect = c::select,
        onView = c::view,
        onQuery = c::query,
        onText = c::change,
        onToggle = c::toggle,
        onSave = c::save,
        onPreview = c::preview,
        onDiscard = c::prepareDiscard,
        onReason = c::reason,
        onConfirm = c::confirm,
        onCancel = c::cancel,
        onFollowUp = c::followup,
        onSelectParameter = c::parameter,
        onFinish = c::prepareFinish,
        onPrivate = onPrivate,
        image = { id, editable -> ForgeImage(editable, id, c::image, c::uploadImage, c.imageBinding()) },
    )
}

/**
 * Stateless screen: it draws the body, then composes the dialog after it so the dialog sits on
 * top. Every user action is passed straight to a callback.
 */
@Composable
fun WorkshopScreen(
    state: WorkshopState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCreate: () -> Unit,
    onSelect: (WorkshopDraft) -> Unit,
    onView: (WorkshopItem) -> Unit,
    onQuery: (String) -> Unit,
    onText: (String, String) -> Unit,
    onToggle: (WorkshopComponent) -> Unit,
    onSave: () -> Unit,
    onPreview: () -> Unit,
    onDiscard: () -> Unit,
    onReason: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onFollowUp: () -> Unit,
    onSelectParameter: (String, String, String) -> Unit,
    onFinish: () -> Unit,
    onPrivate: () -> Unit,
    image: @Composable (String?, Boolean) -> Unit,
) {
    // Keyed on the pending action, so consent resets to false whenever a different confirmation
    // appears, and survives configuration changes otherwise.
    val imageConsent = rememberSaveable(state.confirm) { mutableStateOf(false) }
    // BoxWithConstraints supplies the maxWidth that the content uses to pick the wide or narrow
    // layout.
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // Editing stays off while a request runs or the server state is unconfirmed.
        WorkshopScreenContent(
            state, onBack, !state.busy && !state.uncertain, onText, onToggle, onSelectParameter, image,
            onSave, onFinish, onPreview, onDiscard, onFollowUp, onQuery, onRefresh, onPrivate, onCreate, onSelect, onView,
        )
    }
    // A local copy lets the compiler treat the pending action as a non-null String inside the
    // dialog lambdas.
    val pending = state.confirm
    if (pending != null) {
        // The dialog exists only while an action is pending. Tapping outside it or pressing back
        // calls onCancel, just like the cancel button.
        AlertDialog(
            onDismissRequest = onCancel,
            containerColor = panel, titleContentColor = ink, textContentColor = ink,
            title = { ConfirmText(pending) },
            text = { WorkshopContent(pending, state, onReason, imageConsent) },
            confirmButton = { WorkshopConfirmButton(onConfirm, state, pending, imageConsent) },
            dismissButton = {
                WorkshopCancelButton(onCancel)
            },
        )
    }

}

// Draws the body of the workshop screen inside its size-aware box: the background, the header
// row, the scrolling editor or catalogue, and the action buttons.
@Composable
private fun BoxWithConstraintsScope.WorkshopScreenContent(
    s: WorkshopState,
    onBack: () -> Unit,
    enabled: Boolean,
    onChange: (String, String) -> Unit,
    onComponent: (WorkshopComponent) -> Unit,
    onParameter: (String, String, String) -> Unit,
    image: @Composable (String?, Boolean) -> Unit,
    onSave: () -> Unit,
    onFinish: () -> Unit,
    onPreview: () -> Unit,
    onDiscard: () -> Unit,
    onFollowup: () -> Unit,
    onQuery: (String) -> Unit,
    onRefresh: () -> Unit,
    onPrivate: () -> Unit,
    onCreate: () -> Unit,
    onDraft: (WorkshopDraft) -> Unit,
    onItem: (WorkshopItem) -> Unit,
) {
    // The same key is read for the draft being edited and for a published item, so both views show
    // the image from the same field.
    val imageKey = "image_id"
    // The 840dp threshold drives three choices: the tablet background, 32dp instead of 16dp outer
    // padding, and two cards per row instead of one. For example, at 800dp the mobile layout is
    // used.
    val wide = maxWidth >= 840.dp
    Image(
        painterResource(if (wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile),
        null,
        Modifier.matchParentSize(),
        contentScale = ContentScale.Crop,
    )
    // System-bar insets are applied first, then the keyboard inset, and the fixed margin goes
    // inside both, so fields stay above the soft keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(if (wide) 32.dp else 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is blocked only while a request runs, not while the server state is uncertain.
            IconButton(onClick = onBack, enabled = !s.busy) { backIcon() }
            Image(
                painterResource(R.drawable.briteno_logo_horizontal),
                "Briteno",
                Modifier.weight(1f).height(44.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Text("Item-Editor", style = MaterialTheme.typography.headlineMedium)
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A controller message is shown at the top of the scroll area, above all other
            // content.
            s.message?.let { BritenoPanel { sectionText(it) } }
            if (s.uncertain) BritenoPanel { uncertainBanner() }
            // The editing flag chooses the editor. Otherwise, a non-null item chooses the
            // published view, and with neither the draft list and catalogue are shown.
            if (s.editing) {
                // JSONObject throws on text that is not a JSON object, so the payload must always
                // be a valid object while editing.
                val obj = JSONObject(s.payload)
                val draft = s.draft
                // A draft with status "ready" is labelled as a finished item whose edits go back
                // through draft checks. Any other status, or no saved draft yet, gets the
                // incomplete-draft label.
                Text(
                    if (draft?.status == "ready") {
                        "Fertiges privates Item · Änderungen werden erneut als Entwurf geprüft"
                    } else {
                        "Privater Entwurf · unvollständige Angaben erlaubt"
                    },
                )
                // optInt yields 0 when schema_version is missing or not numeric, so such payloads
                // fall through to the legacy field editor.
                val version = obj.optInt("schema_version")
                // Schema versions 3 and 4 use ForgeEditor, which gets the whole payload string.
                // remember(onChange) keeps its change callback identical across recompositions
                // unless onChange itself changes.
                if (version in setOf(3, 4)) {
                    ForgeEditor(
                        s.payload,
                        s.components,
                        enabled,
                        remember(onChange) {
                            { payload: String -> payloadChanged(onChange, payload) }
                        },
                        onComponent,
                        onParameter,
                    )
                } else {
                    // The legacy editor edits name, description and category, then lists rule
                    // components for selection.
                    BritenoPanel { draftSection(s, obj, onChange, enabled) }
                    Text("Verfügbare Regelbausteine", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Ein Grundprofil plus Materialreferenzen. Standardprofile stammen aus 2024; Briteno-Regeln haben Vorrang. Angepasste Werte werden gespeichert, nicht automatisch angewandt.",
                    )
                    if (s.components.isEmpty()) BritenoPanel { noComponentsText() }
                    // optJSONArray returns null when "components" is absent, which makes the
                    // selected-key list below empty.
                    val selectedComponents = obj.optJSONArray("components")
                    // Each saved selection becomes "component_id:revision". For example, id "a" at
                    // revision 2 gives "a:2". These strings are compared with
                    // WorkshopComponent.key, so a match needs the key in the same form. getString
                    // and getInt throw if an entry lacks either field.
                    val selectedKeys =
                        (0 until (selectedComponents?.length() ?: 0)).map { index ->
                            val component = selectedComponents!!.getJSONObject(index)
                            "${component.getString("component_id")}:${component.getInt("revision")}"
                        }
                    // Standard equipment profiles are left out of this grid and handed to
                    // StandardProfiles below.
                    val materialComponents = s.components.filter { it.kind != "standard_equipment" }
                    // Chunking gives rows of at most two cards when wide. For example, five
                    // components make rows of 2, 2 and 1.
                    materialComponents.chunked(if (wide) 2 else 1).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { component ->
                                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    BritenoPanel {
                                        componentCard(component, onComponent, enabled, selectedKeys)
                                    }
                                }
                            }
                            // The spacer takes the empty second half of a one-card row, so the
                            // lone card keeps half width instead of stretching.
                            if (wide && row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    StandardProfiles(
                        s.components.filter { it.kind == "standard_equipment" },
                        obj,
                        enabled,
                        onComponent,
                        onParameter,
                    )
                    // Saved selections with no loaded component of the same key are listed, and
                    // the revision counts. For example, a saved "a:1" is reported when only "a:2"
                    // is loaded.
                    val missing =
                        selectedKeys.filter { key -> s.components.none { it.key == key } }
                    missing.forEach { key ->
                        Text(
                            "Gespeicherte Referenz derzeit nicht verfügbar: $key. Sie bleibt erhalten; Veröffentlichung wird serverseitig geprüft.",
                        )
                    }
                }
                // isNull is true both for a missing key and for JSON null, so the image slot then
                // receives null. Otherwise it gets the value as a string and stays editable only
                // while editing is enabled.
                image(if (obj.isNull(imageKey)) null else obj.optString(imageKey), enabled)
                // Saving needs a valid payload (workshopValid) and either unsaved changes or no
                // stored draft yet, so a brand-new draft can be saved before any edit.
                Button(
                    onClick = onSave,
                    enabled = enabled && workshopValid(s.payload) && (s.dirty || s.draft == null),
                ) {
                    saveLabel()
                }
                // Finishing needs a stored draft, no unsaved changes and a status other than
                // "ready". After any edit, dirty disables it until it is cleared again.
                Button(
                    onClick = onFinish,
                    enabled = enabled && !s.dirty && s.draft != null && s.draft?.status != "ready",
                ) {
                    finishLabel()
                }
                // Preview has the same saved-state requirement as finishing but stays available
                // for ready drafts.
                Button(onClick = onPreview, enabled = enabled && !s.dirty && s.draft != null) {
                    previewLabel()
                }
                // Discard only needs a stored draft, so it also works with unsaved changes, which
                // the dialog warns will be lost.
                OutlinedButton(onClick = onDiscard, enabled = enabled && s.draft != null) { discardLabel() }
            } else {
                // A published item is shown read-only. The catalogue branch after ?: runs only
                // when there is no item.
                s.item?.let { item ->
                    val obj = JSONObject(item.payload)
                    // false makes the image slot non-editable regardless of the enabled state.
                    image(if (obj.isNull(imageKey)) null else obj.optString(imageKey), false)
                    BritenoPanel { publishedSection(s) }
                    // When a previous version is present, it is shown in full next to the current
                    // one for comparison.
                    s.previous?.let { previous -> BritenoPanel { previousVersionSection(previous, s) } }
                    // Follow-up drafts can only be created from the user's own publications.
                    if (item.own) Button(onClick = onFollowup, enabled = enabled) { followupLabel() }
                } ?: run {
                    // Catalogue mode: private actions first, then the user's drafts, then the
                    // searchable global list.
                    BritenoPanel { PrivateActionsSection(onPrivate, enabled, onCreate) }
                    if (s.drafts.isEmpty()) Text("Keine offenen eigenen Entwürfe.")
                    s.drafts.forEach { draft -> BritenoPanel { DraftSection(draft, onDraft, s) } }
                    Text("Globaler Katalog", style = MaterialTheme.typography.headlineSmall)
                    OutlinedTextField(
                        value = s.query,
                        onValueChange = onQuery,
                        label = { queryLabel() },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Search and reload is gated only on busy, not on uncertain, so it remains
                    // usable to resolve an unconfirmed server state.
                    Button(onClick = onRefresh, enabled = !s.busy) { refreshLabel() }
                    if (s.items.isEmpty()) Text("Keine veröffentlichten Gegenstände gefunden.")
                    // Published items use the same one- or two-column grid as the component cards.
                    s.items.chunked(if (wide) 2 else 1).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { item ->
                                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    BritenoPanel { ItemSection(item, onItem, s) }
                                }
                            }
                            if (wide && row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    Text("Kampagnenzulassung: Kampagne → Kampagnengegenstände → Versionsfreigaben. Bestehende Verwaltung verwenden.")
                }
            }
            // In the editor, the server reload is blocked while edits are unsaved unless the state
            // is uncertain. This keeps a reload from being triggered over unsaved input except to
            // recover an unconfirmed state.
            if (s.editing || s.item != null) {
                OutlinedButton(onClick = onRefresh, enabled = !s.busy && (!s.dirty || s.uncertain)) {
                    refreshOutlinedLabel()
                }
            }
        }
    }
}

@Composable private fun backIcon() { Icon(painterResource(R.drawable.briteno_icon_back), "Zurück") }
@Composable private fun uncertainBanner() { Text("Serverstand unbestätigt. Bitte neu laden und prüfen, bevor du weiter bearbeitest oder speicherst.") }
@Composable private fun noComponentsText() { Text("Keine Regelbausteine geladen. Bitte neu laden.") }
@Composable private fun saveLabel() { Text("Privat speichern", maxLines = 1) }
@Composable private fun finishLabel() { Text("Als privates Item fertigstellen", maxLines = 1) }
@Composable private fun previewLabel() { Text("Veröffentlichung prüfen", maxLines = 1) }
@Composable private fun discardLabel() { Text("Entwurf verwerfen", maxLines = 1) }
@Composable private fun followupLabel() { Text("Folgeentwurf erstellen", maxLines = 1) }
@Composable private fun queryLabel() { Text("Katalog durchsuchen (bis 100 Zeichen)") }
@Composable private fun refreshLabel() { Text("Suchen und neu laden", maxLines = 1) }
@Composable private fun refreshOutlinedLabel() { Text("Serverstand neu laden", maxLines = 1) }

// Forwards edits of the raw Forge rules payload under its reserved key.
private fun payloadChanged(onChange: (String, String) -> Unit, value: String) { onChange("_forge_payload", value) }

/**
 * Each field writes through onChange under its JSON key. The remembered lambdas are keyed on both
 * the callback and the key, so each field keeps its own stable callback. optString gives an empty
 * string for missing fields.
 */
@Composable private fun ColumnScope.draftSection(state: WorkshopState, payload: JSONObject, onChange: (String, String) -> Unit, enabled: Boolean) {
    Text("Privater Entwurf", style=MaterialTheme.typography.titleLarge)
    Text("Nur für dich sichtbar. Regelbausteine werden gespeichert, nicht automatisch berechnet.")
    Text("Ungespeicherte Eingaben bleiben nur während dieser Anmeldung erhalten. Bitte regelmäßig als privaten Entwurf speichern.")
    // Category uses the ItemCategory picker instead of a free text field. Description starts at
    // three lines, and the other fields start at one.
    listOf("name" to "Name (1–100 Zeichen)", "description" to "Beschreibung (bis 5000 Zeichen)", "category" to "Kategorie (bis 100 Zeichen)").forEach { (key,title)->
        if(key=="category") ItemCategory(payload.optString(key), remember(onChange,key){{v:String->onChange(key,v)}}, enabled)
        else OutlinedTextField(payload.optString(key), remember(onChange,key){{v:String->onChange(key,v)}}, Modifier.fillMaxWidth(), enabled=enabled,label={Text(title)},minLines=if(key=="description") 3 else 1)
    }
    // The dirty flag tells the user whether the shown values differ from the last saved draft.
    Text(if(state.dirty) "Nicht gespeicherte Änderungen" else "Unveränderter Entwurfsstand", color=ice)
}

/**
 * One callback serves both selecting and removing a component. The button label only reflects
 * whether the component's key is among the payload's selected keys.
 */
@Composable private fun ColumnScope.componentCard(component: WorkshopComponent, onComponent: (WorkshopComponent) -> Unit, enabled: Boolean, keys: List<String>) {
    val definition = JSONObject(component.definition)
    Text("${component.label} · Revision ${component.revision}", style = MaterialTheme.typography.titleMedium)
    Text(workshopDefinition(definition))
    OutlinedButton(onClick = remember(onComponent, component) { { onComponent(component) } }, enabled = enabled) { Text(if (keys.contains(component.key)) "Auswahl entfernen" else "Baustein auswählen") }
}

/**
 * Returns without drawing anything when no item is set, so it must only be composed in the item
 * view.
 */
@Composable private fun ColumnScope.publishedSection(state: WorkshopState) {
    if (state.item == null) return
    Text("Veröffentlicht · Version ${state.item.version}", style = MaterialTheme.typography.titleLarge)
    Text(if (state.item.own) "Eigene Veröffentlichung" else "Fremde Veröffentlichung · schreibgeschützt")
    Text(workshopDescription(state.item.payload))
    Text("Diese Version ist unveränderlich. Kampagnenzulassung erfolgt separat durch den DM.")
}

/**
 * The content comparison is an exact string match, so payloads that differ only in key order or
 * spacing are reported as different.
 */
@Composable private fun ColumnScope.previousVersionSection(old: WorkshopItem, state: WorkshopState) {
    if (state.item == null) return
    Text("Vorheriger Stand · Version ${old.version}", style = MaterialTheme.typography.titleLarge)
    Text(workshopDescription(old.payload))
    Text(if (old.payload == state.item.payload) "Inhalt unverändert." else "Der aktuelle Stand weicht vom vorherigen Stand ab. Beide vollständigen Stände sind hier zum Vergleich sichtbar.")
}

@Composable private fun ColumnScope.sectionText(text: String) { Text(text) }

/**
 * Dialog body per action. "finish" previews the payload as combined with the loaded components.
 * "publish" shows the server preview if present, otherwise the payload, and asks for a reason. The
 * consent checkbox appears only when image_id is non-null. Any unrecognised action gets the
 * generic warning about losing local input.
 */
@Composable
private fun WorkshopContent(action:String, state:WorkshopState, onReason:(String)->Unit, imageConsent:MutableState<Boolean>) { Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){ when(action){ "finish"->{Text(workshopDescription(forgePreview(state.payload,state.components)));Text("Das Item bleibt privat. Der Server prüft die vollständigen Angaben. Veröffentlichung erfolgt separat.")}; "publish"->{Text(workshopDescription(state.preview?:state.payload));if(!JSONObject(state.payload).isNull("image_id")){Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){Checkbox(checked=imageConsent.value,onCheckedChange={imageConsent.value=it});Text("Ich gebe auch das Itembild ausdrücklich für alle angemeldeten Nutzer frei.")}};Text("Diese Version bleibt unveränderlich und für alle angemeldeten Nutzer lesbar. Keine automatische Kampagnenzulassung oder Inventarübernahme.");OutlinedTextField(state.reason,onReason,modifier=Modifier.fillMaxWidth(),label={Text("Anlass")})}; "discard"->Text("Der gespeicherte Entwurf wird geschlossen. Ungespeicherte Änderungen gehen verloren. Veröffentlichte Versionen bleiben erhalten."); else->Text("Nicht gespeicherte Eingaben gehen verloren. Bei unklarem Speicherergebnis zuerst die Serverliste kontrollieren, bevor du einen neuen Entwurf anlegst.")}} }

/**
 * Non-publish actions only need the screen not to be busy. Publishing also needs catalogReason to
 * accept the reason and, if the payload has an image, the consent box ticked. For example, with an
 * image and a valid reason but no tick, the button stays disabled.
 */
@Composable
private fun WorkshopConfirmButton(onConfirm:()->Unit,state:WorkshopState,action:String,imageConsent:MutableState<Boolean>) { TextButton(onConfirm,enabled=!state.busy&&(action!="publish"||catalogReason(state.reason)&&(JSONObject(state.payload).isNull("image_id")||imageConsent.value))){Text(if(action=="publish")"Ausdrücklich veröffentlichen" else "Bestätigen")} }

@Composable
private fun WorkshopCancelButton(onCancel:()->Unit) { TextButton(onCancel){Text("Abbrechen")} }

/**
 * Leaving for the private area and creating a new draft are both disabled while editing is
 * disabled.
 */
@Composable
private fun ColumnScope.PrivateActionsSection(
    onPrivate: () -> Unit, enabled: Boolean, onCreate: () -> Unit,
): Unit {
    OutlinedButton(onClick = onPrivate, enabled = enabled) { Text("Zurück", maxLines = 1) }
    Text("Eigene Entwürfe", style = MaterialTheme.typography.titleLarge)
    Text("Entwürfe sind privat. Veröffentlichungen sind für alle angemeldeten Nutzer sichtbar, aber nicht automatisch für Kampagnen zugelassen.")
    Button(onClick = onCreate, enabled = enabled) { Text("Neuen Entwurf erstellen", maxLines = 1) }
}

/**
 * The title comes from the draft's stored payload, so a draft without a name shows an empty title.
 * The label says whether the draft is ready or still in progress.
 */
@Composable
private fun ColumnScope.DraftSection(
    draft: WorkshopDraft, onOpenDraft: (WorkshopDraft) -> Unit, state: WorkshopState,
): Unit {
    val name = JSONObject(draft.payload).optString("name")
    Text(name, style = MaterialTheme.typography.titleLarge)
    Text(if (draft.status == "ready") "Fertiges privates Item · Revision ${draft.revision}" else "Privat · Entwurfsrevision ${draft.revision}")
    OutlinedButton(onClick = remember(onOpenDraft, draft) { { onOpenDraft(draft) } }, enabled = !state.busy) { Text("Öffnen", maxLines = 1) }
}

/**
 * A catalogue entry shows its version and whether it belongs to the user. Opening is blocked only
 * while busy.
 */
@Composable
private fun ColumnScope.ItemSection(
    item: WorkshopItem, onOpenItem: (WorkshopItem) -> Unit, state: WorkshopState,
): Unit {
    val name = JSONObject(item.payload).optString("name")
    Text(name, style = MaterialTheme.typography.titleLarge)
    Text("Version ${item.version} · ${if (item.own) "Eigene Veröffentlichung" else "Fremde Veröffentlichung"}")
    OutlinedButton(onClick = remember(onOpenItem, item) { { onOpenItem(item) } }, enabled = !state.busy) { Text("Öffnen", maxLines = 1) }
}

// Title of the confirmation dialog for the given workshop action
@Composable
private fun ConfirmText(action: String): Unit {
    // The titles follow the same action strings as WorkshopContent, and any other value gets the
    // close-local-input title.
    Text(when (action) {
        "finish" -> "Privates Item fertigstellen?"; "publish" -> "Global veröffentlichen?"; "discard" -> "Privaten Entwurf verwerfen?"; else -> "Lokale Eingaben schließen?"
    })
}
