/*
 * Renders the crafting screen for one selected target and turns user input into server write
 * requests that wait for confirmation. CraftRoute collects the controller's state, holds the form
 * fields keyed by target id, and hands them to craftRouteContent. That function parses the data
 * and reference JSON and draws the profession, recipe, material, planning and project panels.
 * Every action button only stores a path and JSON body in the shared pending state, and the dialog
 * in CraftRoute is the one place that calls controller.write. Leaving goes through discardOrClear,
 * which clears the controller or raises the discard dialog when input is unsaved.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONArray
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.background
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.RowScope
import java.util.UUID
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Switch

/**
 * getJSONObject throws if an element is not an object.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * Both this function and the extension above compile to a static method that takes one JSONArray,
 * so the JvmName keeps their JVM signatures apart.
 */
@JvmName("objectsOf")
private fun objects(array: JSONArray): List<JSONObject> = array.objects()

// Craft route screen: shows the pending server request for the selected target and lets the
// user discard the current draft.
@Composable
fun CraftRoute(controller: CraftController) {
    // The State object itself is passed down to children so they read the latest CraftState, and
    // collection only runs while the lifecycle is at least STARTED.
    val craftState = controller.state.collectAsStateWithLifecycle()
    val state by craftState
    // Nothing is drawn without a target, and the BackHandler below is not registered, so system
    // back falls through.
    val target = state.target ?: return
    // Keyed by target.id, so every field resets when the target changes, and survives recreation
    // only while the target stays the same.
    val profession = rememberSaveable(target.id) { mutableStateOf("") }
    val recipeId = rememberSaveable(target.id) { mutableStateOf("") }
    val materialId = rememberSaveable(target.id) { mutableStateOf("") }
    val entryId = rememberSaveable(target.id) { mutableStateOf("") }
    val rawState = rememberSaveable(target.id) { mutableStateOf(false) }
    // Quantity starts at "1", so the add button needs only an entry and a component before it
    // enables.
    val qty = rememberSaveable(target.id) { mutableStateOf("1") }
    val component = rememberSaveable(target.id) { mutableStateOf("") }
    // Index 0 selects the first entry of the workshop list in craftPlanSection.
    val workshop = rememberSaveable(target.id) { mutableStateOf(0) }
    val outputId = rememberSaveable(target.id) { mutableStateOf("") }
    val outputQty = rememberSaveable(target.id) { mutableStateOf("1") }
    val reason = rememberSaveable(target.id) { mutableStateOf("") }
    // Allocations are kept as JSON text, and only the exact string "[]" counts as empty for the
    // dirty check.
    val allocations = rememberSaveable(target.id) { mutableStateOf("[]") }
    // Plain remember, because a JSONObject cannot be saved. Any pending confirmation is dropped
    // when the screen is recreated.
    // Write request (path and body) waiting for confirmation in the dialog.
    val pending = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // This state exists only while a target is selected; if the target becomes null, the early
    // return drops it and the flag restarts as false.
    val confirmDiscard = remember { mutableStateOf(false) }
    // Both dialogs write this delegate, and discardOrClear sets the same state object through its
    // MutableState parameter.
    var discard by confirmDiscard
    // Unsaved input that makes leaving ask for confirmation first
    val dirty = allocations.value != "[]" || reason.value.isNotBlank() || profession.value.isNotBlank() || recipeId.value.isNotBlank() || component.value.isNotBlank()

    // A local function is recreated on each recomposition, so the reference passed as back always
    // reads the current dirty value.
    fun requestExit() = discardOrClear(dirty, controller, craftState, confirmDiscard)
    // Intercepts system back, so leaving with unsaved input goes through the discard dialog.
    // The lambda reads `dirty` itself: a remembered callback of the local function kept the first `dirty`.
    BackHandler { discardOrClear(dirty, controller, craftState, confirmDiscard) }

    // BoxWithConstraints supplies the maxWidth that craftRouteContent reads to pick the wide
    // layout.
    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        // MutableStates are passed rather than values, so child sections write fields directly and
        // every reader recomposes on change.
        craftRouteContent(::requestExit, target, controller, craftState, profession, pending, recipeId, entryId, materialId, rawState, qty, component, allocations, outputQty, reason, outputId, workshop)
    }

    // The action is sent only from Confirm. Dismissing or Cancel clears it without calling the
    // controller.
    pending.value?.let { (path, body) ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = { TextButton(onClick = { pending.value = null; controller.write(path, body) }, enabled = !state.busy) { Text("Bestätigen") } },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text("Abbrechen") } },
            title = { Text("Aktion bestätigen") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The target's name heads the dialog so the user sees which character the
                    // action applies to.
                    Text(target.name)
                    // Description of the request, chosen by its endpoint path
                    Text(
                        when {
                            // The first matching branch wins. Fixed endpoints compare exactly,
                            // while project endpoints carry an id and match by suffix, e.g.
                            // "/projects/42/work".
                            path == "/materials" -> "Quelle, Zustand und eine Quelleinheit je Besitzstück verbindlich zuordnen."
                            path == "/profession" -> "Einmalige Berufswahl als Auszubildender; kein späterer Wechsel."
                            // optInt yields 0 when minutes or game_day is missing from the queued
                            // body.
                            path.endsWith("/work") -> "${workHours(body.optInt("minutes"))} tatsächlich geleistete Stunden an Spieltag ${body.optInt("game_day")} buchen. Alle Handwerks- und Reisezeiten teilen das Acht-Stunden-Budget."
                            path.endsWith("/pause") -> "Projekt unterbrechen. Material bleibt reserviert; keine Verluste und kein veränderter DC."
                            path.endsWith("/resume") -> "Dasselbe Projekt mit bestehendem DC und Fortschritt fortsetzen."
                            path.endsWith("/reset") -> "Angaben des Projekts löschen. Die Reservierung wird freigegeben; Grundprojekt und Materialien neu auswählen."
                            path.endsWith("/cancel") -> "Projekt endgültig aufgeben. Nur unverbrauchte Reservierungen werden freigegeben; bereits geleistete Zeit wird nicht erstattet."
                            // This branch matches "finish" without a slash, which still covers
                            // "/projects/<id>/finish". The else branch covers the "/projects"
                            // planning request.
                            path.endsWith("finish") -> "Externen Wurf ${body.optInt("die")} und Arbeitszeit bestätigen. Materialien werden atomar verbucht; bei Erfolg entsteht die festgelegte Ausgabe. Kein automatischer Würfelwurf."
                            else -> "Grundmenge und Materialeignung anhand der sichtbaren Quelle bestätigt. Planung reserviert die gewählten Materialien. Sie vergibt und verbraucht noch nichts."
                        }
                    )
                }
            },
        )
    }
    // Only Discard closes the screen. Stay and outside dismissal just hide the dialog and keep the
    // input.
    if (discard) {
        // This dialog does not check pending, so it can appear alongside the request dialog.
        AlertDialog(
            onDismissRequest = { discard = false },
            title = { Text("Ungespeicherte Angaben verwerfen?") },
            confirmButton = {
                TextButton(onClick = {
                    discard = false
                    controller.clear()
                }) { Text("Verwerfen") }
            },
            dismissButton = {
                TextButton(onClick = { discard = false }) { Text("Behalten") }
            },
        )
    }
}

// State reader, writer and creator helpers for the craft route's mutable state, plus a helper that
// either asks to discard unsaved changes or clears the controller.
// Members used here but declared elsewhere:
//   CraftState.busy: Boolean
//   CraftController.clear()

private fun craftStateOf(craftState: State<CraftState>): CraftState = craftState.value

private fun writeRecipeId(recipeId: MutableState<String>, value: String) {
    recipeId.value = value
}

/**
 * These holders use remember, not rememberSaveable, so their values survive recomposition but
 * reset to the defaults on configuration change or process recreation.
 */
@Composable
private fun rememberProfessionState(): MutableState<String> = remember { mutableStateOf("") }

/**
 * Plain readers and writers like this one wrap a single MutableState access and add no logic of
 * their own.
 */
private fun readProfession(profession: MutableState<String>): String = profession.value

private fun writeProfession(profession: MutableState<String>, value: String) {
    profession.value = value
}

@Composable
private fun rememberRecipeIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun recipeIdOf(recipeId: MutableState<String>): String = recipeId.value

@Composable
private fun rememberMaterialIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun materialIdValue(materialId: MutableState<String>): String = materialId.value

private fun writeMaterialId(materialId: MutableState<String>, value: String) {
    materialId.value = value
}

@Composable
private fun rememberEntryIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun entryIdOf(entryId: MutableState<String>): String = entryId.value

private fun setEntryId(entryId: MutableState<String>, value: String) {
    entryId.value = value
}

@Composable
private fun rememberStateRawState(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun stateRawValue(stateRaw: MutableState<Boolean>): Boolean = stateRaw.value

private fun setStateRaw(stateRaw: MutableState<Boolean>, value: Boolean) {
    stateRaw.value = value
}

/**
 * Quantity is held as text and starts at "1" rather than empty.
 */
@Composable
private fun rememberQuantityState(): MutableState<String> = remember { mutableStateOf("1") }

private fun quantityOf(quantity: MutableState<String>): String = quantity.value

private fun writeQuantity(quantity: MutableState<String>, value: String) {
    quantity.value = value
}

@Composable
private fun rememberComponentState(): MutableState<String> = remember { mutableStateOf("") }

private fun componentOf(component: MutableState<String>): String = component.value

private fun writeComponent(component: MutableState<String>, value: String) {
    component.value = value
}

/**
 * This holder is used for the workshop value, which starts at 0.
 */
@Composable
private fun rememberZeroIntState(): MutableState<Int> = remember { mutableStateOf(0) }

private fun workshopOf(workshop: MutableState<Int>): Int = workshop.value

private fun writeWorkshop(workshop: MutableState<Int>, value: Int) {
    workshop.value = value
}

@Composable
private fun rememberOutputIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun outputIdOf(outputId: MutableState<String>): String = outputId.value

private fun writeOutputId(outputId: MutableState<String>, value: String) {
    outputId.value = value
}

/**
 * Output quantity is also held as text and starts at "1".
 */
@Composable
private fun rememberOutputQtyState(): MutableState<String> = remember { mutableStateOf("1") }

private fun outputQtyOf(outputQty: MutableState<String>): String = outputQty.value

private fun writeOutputQty(outputQty: MutableState<String>, value: String) {
    outputQty.value = value
}

@Composable
private fun rememberReasonState(): MutableState<String> = remember { mutableStateOf("") }

private fun reasonOf(reason: MutableState<String>): String = reason.value

private fun writeReason(reason: MutableState<String>, value: String) {
    reason.value = value
}

/**
 * Allocations start as the text of an empty JSON array, not an empty string, so the initial value
 * is already valid JSON.
 */
@Composable
private fun rememberAllocationsState(): MutableState<String> = remember { mutableStateOf("[]") }

private fun allocationsOf(allocations: MutableState<String>): String = allocations.value

private fun writeAllocations(allocations: MutableState<String>, value: String) {
    allocations.value = value
}

/**
 * A null pair means nothing is pending.
 */
private fun readPending(pending: MutableState<Pair<String, JSONObject>?>): Pair<String, JSONObject>? = pending.value

private fun writePending(pending: MutableState<Pair<String, JSONObject>?>, value: Pair<String, JSONObject>?) {
    pending.value = value
}

private fun readDiscard(discard: MutableState<Boolean>): Boolean = discard.value

private fun writeDiscard(discard: MutableState<Boolean>, value: Boolean) {
    discard.value = value
}

private fun discardOrClear(
    dirty: Boolean,
    craft: CraftController,
    craftState: State<CraftState>,
    discard: MutableState<Boolean>,
) {
    // While the craft state is busy this returns before anything happens, so no discard prompt is
    // raised and the controller is not cleared mid-operation.
    if (craftStateOf(craftState).busy) return
    // Only clean state is cleared directly; dirty state just sets the discard flag and leaves the
    // controller and its edits untouched.
    if (dirty) {
        // The flag raises the discard dialog in CraftRoute. The controller is cleared there only
        // if the user presses Discard.
        writeDiscard(discard, true)
    } else {
        craft.clear()
    }
}

/**
 * Runs as an extension of BoxWithConstraintsScope so it can read maxWidth and use matchParentSize
 * for the background image.
 */
@Composable
fun BoxWithConstraintsScope.craftRouteContent(
    back: () -> Unit,
    t: CraftTarget,
    controller: CraftController,
    s: State<CraftState>,
    profession: MutableState<String>,
    pending: MutableState<Pair<String, JSONObject>?>,
    recipeId: MutableState<String>,
    entryId: MutableState<String>,
    materialId: MutableState<String>,
    rawState: MutableState<Boolean>,
    quantity: MutableState<String>,
    component: MutableState<String>,
    allocations: MutableState<String>,
    outputQty: MutableState<String>,
    reason: MutableState<String>,
    outputId: MutableState<String>,
    workshop: MutableState<Int>,
) {
    // At 840dp and wider, the tablet background and 32dp outer padding are used.
    val wide = maxWidth >= 840.dp
    // matchParentSize lays the image behind the column at the box's size, and Crop fills it while
    // keeping the aspect ratio.
    Image(painterResource(if (wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
    // Insets and IME padding come before the scroll, so scrolled content stays clear of system
    // bars and the keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(if (wide) 32.dp else 16.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp), Alignment.Start) {
        // The logo is fitted into a fixed 44dp height across the full width.
        Image(painterResource(R.drawable.briteno_logo_horizontal), "Briteno", Modifier.fillMaxWidth().height(44.dp), contentScale = ContentScale.Fit)
        // Back is disabled while busy, matching the early return for busy in discardOrClear.
        TextButton(back, enabled = !craftStateOf(s).busy) { craftBackLabel() }
        Text("Handwerk \u00b7 ${t.name}", color = ink, style = MaterialTheme.typography.headlineMedium)
        Text("W\u00fcrfeln am Spieltisch. Keine Attribute oder Werkstattboni zur Handwerksprobe addieren.", color = ice)
        // The progress bar is drawn only while a request is running.
        if (craftStateOf(s).busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Errors are shown whenever present, even when data or reference is still null.
        craftStateOf(s).error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Keyed on controller so the same action is reused across recompositions.
        val onRetry = remember(controller) { CraftReloadFunction(controller) }
        // Disabled while busy, so a new action cannot start while one is running.
        TextButton(onRetry, enabled = !craftStateOf(s).busy) { craftRollLabel() }
        // data and reference hold JSON text, and both are parsed on every recomposition.
        val data = craftStateOf(s).data
        val reference = craftStateOf(s).reference
        // Nothing below renders until both payloads exist. JSONObject throws on malformed text.
        if (data != null && reference != null) {
            val json = JSONObject(data)
            val referenceJson = JSONObject(reference)
            // Editing needs an idle, certain state and either a personal target (no campaign) or
            // DM rights. Each panel gets this one flag.
            val canEdit = !craftStateOf(s).busy && !craftStateOf(s).uncertain && (t.campaign == null || t.dm)
            // optString returns an empty string when the key is absent, so a missing profession
            // behaves like a blank one.
            val professionName = json.optString("profession")
            // A missing bonus counts as 0 in both the rank line and the roll formula.
            val bonus = json.optInt("bonus", 0)
            // The "pb" key wins, then "proficiency_bonus", then 0.
            val pb = json.optInt("pb", json.optInt("proficiency_bonus", 0))
            // The profession panel receives canEdit and the pending state so it can queue the
            // one-time choice.
            professionSection(professionName, json, bonus, pb, canEdit, t, profession, pending)
            // The progress panel appears only when the data carries a progress object.
            json.optJSONObject("progress")?.let { progressSection(it) }
            Text("Fertigungsfehlschlag: 25 % bzw. 50 % Verlust, je eingesetzter unteilbarer Materialposition aufgerundet. Erst nach Best\u00e4tigung gebucht.", color = ice)
            // Without a chosen profession every recipe is listed
            val recipes = objects(referenceJson.getJSONArray("recipes")).filter { professionName.isNullOrBlank() || it.getString("profession") == professionName }
            // rememberSaveable keeps the reference toggle across configuration changes.
            var showAll by rememberSaveable { mutableStateOf(false) }
            // remember keeps one lambda instance, and it writes through the saveable delegate, so
            // toggling survives configuration changes.
            val onToggle = remember { { showAll = !showAll } }
            TextButton(onToggle) { craftReferenceLabel() }
            if (showAll) referenceNote(referenceJson)
            // Only the profession-filtered recipes are offered, so a selection is always one that
            // the lookup below can find.
            recipeSection(recipes, recipeId)
            // The selection is matched only against the profession-filtered list, so a stored id
            // from another profession yields null and hides the recipe panel and the craft form.
            val recipe = recipes.firstOrNull { it.getString("id") == recipeIdOf(recipeId) }
            recipe?.let { requirementsSection(it) }
            // A missing reservations object becomes an empty one, which hides the reserved panel.
            val reservations = json.optJSONObject("reservations") ?: JSONObject()
            if (reservations.length() > 0) reservedSection(reservations, json)
            // inventory, materials and projects are required keys, and getJSONArray throws if they
            // are absent. A missing reservations key becomes an empty object instead.
            val inventory = objects(json.getJSONArray("inventory"))
            // An empty inventory only adds this hint. The sections below are still drawn.
            if (inventory.isEmpty()) Text("Dieser Charakterbestand ist leer. Zuerst Gegenst\u00e4nde in genau dieses Inventar aufnehmen; private Originale und Kampagnenbest\u00e4nde sind getrennt.", color = muted)
            val materials = objects(json.getJSONArray("materials"))
            // Reference materials are the catalog offered in craftDetails, while the data's
            // materials are the existing bindings used by craftPlanSection.
            val referenceMaterials = objects(referenceJson.getJSONArray("materials"))
            // Materials stay hidden from non-DM players inside a campaign, even read-only.
            if (t.dm || t.campaign == null) craftDetails(t, inventory, referenceMaterials, entryId, materialId, rawState, json, canEdit, pending)
            // A null recipe compares false, so the form shows only for a selected recipe with
            // execution_supported true and a non-blank profession.
            if ((t.dm || t.campaign == null) && recipe?.optBoolean("execution_supported") == true && !professionName.isNullOrBlank()) {
                // The data's materials list enters the planning form as its bindings, so only
                // already-bound sources can be allocated.
                craftPlanSection(materials, quantity, component, allocations, entryId, t, outputQty, reason, outputId, json, recipeId, workshop, canEdit, inventory, s, pending)
            }
            // Keyed on controller, like onRetry, so ResourceWork keeps the same action across
            // recompositions.
            val onResource = remember(controller) { CraftWriteFunction(controller) }
            ResourceWork(craftStateOf(s), onResource)
            // projects is a required key, so getJSONArray throws if it is absent.
            val projects = json.getJSONArray("projects")
            // Each project must carry a snapshot object, or getJSONObject throws.
            for (project in objects(projects)) craftRouteSnapshotPanel(project.getJSONObject("snapshot"), project, json, t, canEdit, s, pending)
        }
    }
}

/**
 * The three label composables only draw fixed German button texts.
 */
@Composable

fun craftBackLabel() = Text("Zur\u00fcck")

@Composable

fun craftRollLabel() = Text("Probe w\u00fcrfeln")

@Composable

fun craftReferenceLabel() = Text("Regelreferenz anzeigen")

/**
 * Shows the current profession, its rank and the roll formula, and offers a one-time profession
 * choice while none is set. The choice is held in the profession state and queued through pending.
 */
@Composable private fun ColumnScope.professionSection(current: String,d: JSONObject,bonus:Int,pb:Int,canWrite:Boolean,t: CraftTarget,professionDelegate: MutableState<String>,pendingDelegate: MutableState<Pair<String, JSONObject>?>) {
    // Delegates write straight into the parent's MutableStates, so the choice outlives this
    // section.
    var profession by professionDelegate
    var pending by pendingDelegate
    // A blank profession shows the "not yet chosen" text instead.
    Text("Beruf: ${current.ifBlank{"Noch nicht gewählt"}}", style=MaterialTheme.typography.titleLarge)
    // Rank indexes this three-entry list, so only 0 to 2 are valid; any other value throws. A
    // missing rank shows "Auszubildender".
    Text("${listOf("Auszubildender","Geselle","Meister")[d.optInt("rank",0)]} · Bonus +$bonus")
    // Example: with pb 2 and bonus 1, the line reads "Probe: 1W20 + 2 + 1".
    Text("Probe: 1W20 + $pb + $bonus", color=ice)
    // The profession can only be picked while none is set yet
    if(current.isBlank()&&canWrite){
        // A local function per name gives ::selectProfession a target for that name. The check
        // mark follows the stored profession, not the confirmed one.
        craftProfessions.forEach { name -> fun selectProfession(){ profession=name }; TextButton(::selectProfession) { Text("${if(profession==name)"✓ " else ""}$name") } }
        fun confirmProfession(){
        val b=JSONObject().put("profession",profession).put("confirm",true)
        // Only campaign copies send the current copy_version; getInt throws if it is absent.
        if(t.campaign!=null) b.put("expected_version",d.getInt("copy_version"))
        // This only queues the path and body as a pair; the request is not sent here.
        pending="/profession" to b
    }
        // Stays disabled until a listed profession is picked, including when it is blank at first.
        Button(::confirmProfession,enabled=profession in craftProfessions){Text("Beruf endgültig festlegen")}
        // This note appears only while the choice is still open.
        Text("Bestehende Originale und Kampagnenkopien werden getrennt festgelegt. Kein späterer Wechsel.",color=muted)
    }
}

/**
 * Draws the profession progress counters from the progress object, and the next-rank requirements
 * only below the top rank.
 */
@Composable private fun ColumnScope.progressSection(p: JSONObject) {
    Text("Berufsfortschritt", style = MaterialTheme.typography.titleMedium)
    // Missing counters read as 0 through optInt.
    Text("Abgeschlossene Projekte: ${p.optInt("completed")} · Qualifiziert: ${p.optInt("qualifying_total")}")
    // Rank 2 is the last entry in the rank list, so no next-rank progress is shown there.
    if(p.optInt("rank")<2) {
        // Example: counted_for_next_rank 2 and required_projects 5 show "2/5".
        Text("Nächster Rang: ${p.optInt("counted_for_next_rank")}/${p.optInt("required_projects")} anrechenbare Projekte · ${p.optInt("categories")}/${p.optInt("required_categories")} Kategorien")
        // The DC 12 line appears only when the next rank asks for such projects.
        if(p.optInt("required_dc12")>0) Text("DC mindestens 12: ${p.optInt("dc12_projects")}/${p.optInt("required_dc12")}")
        // At rank 1 a further note about DC 19 is appended; at rank 0 that part is empty.
        Text("Höchstens ${p.optInt("identical_project_cap")} gleiche Grundprojekte. ${if(p.optInt("rank")==1)"Weitere Projekte ab DC 19." else ""}",color=muted)
    }
}

/**
 * reference_text is required, and getString throws if it is missing.
 */
@Composable private fun referenceNote(ref: JSONObject) { Text(ref.getString("reference_text")); Text("Materialtexte sind keine automatische Wirkung. Wirtschaftswerte sind Richtwerte.",color=muted) }

/**
 * Lists every given recipe as a selectable button, marking the one whose id equals the stored
 * recipe id.
 */
@Composable private fun ColumnScope.recipeSection(recipes: List<JSONObject>, recipeIdDelegate: MutableState<String>) {
    var recipeId by recipeIdDelegate
    Text("Grundprojekt", style = MaterialTheme.typography.titleLarge)
    // A tap stores the recipe id, so the recipe lookup in craftRouteContent resolves it on the
    // next recomposition.
    recipes.forEach { r -> fun selectRecipe(){ recipeId=r.getString("id") }; TextButton(::selectRecipe) { Text("${if(recipeId==r.getString("id"))"✓ " else ""}${r.getString("name")}") } }
}

/**
 * requirements, base_dc, time and workshop are required keys; getString and getInt throw when one
 * is missing.
 */
@Composable private fun ColumnScope.requirementsSection(r: JSONObject) {
    Text(r.getString("requirements"))
    Text("Basis-DC ${r.getInt("base_dc")} · ${r.getString("time")} · ${r.getString("workshop")}")
    // A missing execution_supported flag reads as false, so the reference-only note appears.
    if (!r.optBoolean("execution_supported")) Text("Nur Referenz: Rohverarbeitung/Teilmenge noch nicht buchbar.", color = ice)
}

/**
 * Lists each reserved inventory piece with its reserved unit count.
 */
@Composable private fun ColumnScope.reservedSection(reserved: JSONObject, d: JSONObject) {
    Text("Reserviert für offene Projekte", style = MaterialTheme.typography.titleMedium)
    Text("Reservierte Materialien können nicht entfernt, ausgerüstet oder doppelt verplant werden. Die Gesamtmenge bleibt bis zum bestätigten Ergebnis unverändert.")
    // Reserved keys are inventory ids. An id with no matching inventory entry still shows its
    // count under the fallback label "Material", and getInt throws if a count is not an integer.
    reserved.keys().forEach { key -> Text("${objects(d.getJSONArray("inventory")).firstOrNull { it.getString("id") == key }?.optString("name") ?: "Material"}: ${reserved.getInt(key)} Einheiten") }
}

/**
 * Lets the user pick an inventory piece and a catalog material, then queue binding them as one
 * source unit.
 */
@Composable private fun ColumnScope.craftDetails(
    target: CraftTarget,
    inventory: List<JSONObject>,
    materials: List<JSONObject>,
    entryIdState: MutableState<String>,
    materialIdState: MutableState<String>,
    rawState: MutableState<Boolean>,
    d: JSONObject,
    canWrite: Boolean,
    pendingState: MutableState<Pair<String, JSONObject>?>
) {
    // A null campaign marks the player's own mapping rather than one set by the DM.
    Text(if (target.campaign == null) "Eigene Materialzuordnung" else "DM-Materialzuordnung", style = MaterialTheme.typography.titleLarge)
    // One inventory piece always maps to exactly one source unit, with no conversion.
    Text("Ein Inventarstück entspricht exakt einer Quelleinheit. Keine automatische Umrechnung.", color = muted)
    // A tap stores the entry id, and EntryLabel marks the entry whose id matches.
    inventory.forEach { entry -> TextButton(onClick = { selectEntry(entry, entryIdState) }) { EntryLabel(entry, entryIdState) } }
    // Saved across recreation, so the typed filter survives rotation.
    val filter = rememberSaveable { newFilterState() }
    // Typing updates the saveable filter state, which recomposes the filtered list below.
    OutlinedTextField(
        filterValue(filter),
        { setFilter(filter, it) },
        label = { Text("Filter") },
        modifier = Modifier.fillMaxWidth()
    )
    // Materials are only listed once a non-blank filter has been entered.
    materials.filter { filterValue(filter).isNotBlank() && (it.getString("name").contains(filterValue(filter), true) || it.getString("id").contains(filterValue(filter), true)) }.take(15).forEach { material -> TextButton(onClick = { selectMaterial(material, materialIdState) }) { MaterialLabel(material, materialIdState) } }
    // Looked up in the full list rather than the filtered top 15, so a chosen material stays shown
    // after the filter text changes or is cleared.
    val material = materials.firstOrNull { it.getString("id") == materialIdValue(materialIdState) }
    // The details and the submit button appear only once the stored material id resolves in the
    // full list.
    if (material != null) {
        // property_text, processed_unit and dc are required on the chosen material, and getString
        // and getInt throw without them.
        Text(material.getString("property_text"))
        Text("${material.getString("processed_unit")} · Crafting-DC ${material.getInt("dc")} · Richtpreis ${material.opt("price_copper")} K")
        Row(verticalAlignment = Alignment.Top) {
            // The checkbox decides whether the queued binding is sent as "raw" or "processed".
            Checkbox(
                checked = stateRawValue(rawState),
                onCheckedChange = { setStateRaw(rawState, it) }
            )
            Text("Rohzustand (nicht für Fertigung freigegeben)")
        }
        // Enabled only with write access and a chosen entry; a material is already guaranteed,
        // because the button only appears once one resolves.
        Button(onClick = { submitCraft(d, entryIdState, materialIdState, rawState, pendingState) }, enabled = canWrite && entryIdOf(entryIdState).isNotBlank()) { craftButtonLabel() }
    }
}

/**
 * The selection helpers store only the id, never the JSON object, so they fit in saveable string
 * state.
 */
private fun selectEntry(entry: JSONObject, entryIdState: MutableState<String>) {
    setEntryId(entryIdState, entry.getString("id"))
}

private fun selectMaterial(material: JSONObject, materialIdState: MutableState<String>) {
    writeMaterialId(materialIdState, material.getString("id"))
}

/**
 * Creates the filter holder that rememberSaveable keeps across recreation.
 */
private fun newFilterState(): MutableState<String> = mutableStateOf("")

private fun filterValue(filter: MutableState<String>): String = filter.value

private fun setFilter(filter: MutableState<String>, value: String) {
    filter.value = value
}

// Queues the binding of one inventory piece to one source unit of the material; nothing is sent here.
private fun submitCraft(
    detail: JSONObject,
    entryId: MutableState<String>,
    materialId: MutableState<String>,
    rawState: MutableState<Boolean>,
    pending: MutableState<Pair<String, JSONObject>?>
) {
    // Example: an unticked checkbox sends condition "processed". copy_version is required, and
    // getInt throws if it is missing or not numeric.
    pending.value = "/materials" to JSONObject().put("entry_id", entryId.value).put("material_id", materialId.value).put("condition", if(rawState.value) "raw" else "processed").put("expected_version", detail.getInt("copy_version")).put("confirm_unit_per_piece", true)
}

/**
 * The label of the button that queues the /materials binding.
 */
@Composable
private fun craftButtonLabel() = Text("Quelle verbindlich zuordnen …")

// Draws the production-plan section of the Craft screen: the processed bindings,
// the quantity and component fields, the allocation list, the workshop choices,
// and the output fields with their save button.
@Composable
private fun ColumnScope.craftPlanSection(
    bindings: List<JSONObject>,
    quantity: MutableState<String>,
    component: MutableState<String>,
    allocations: MutableState<String>,
    entryId: MutableState<String>,
    target: CraftTarget,
    outputQty: MutableState<String>,
    reason: MutableState<String>,
    outputId: MutableState<String>,
    d: JSONObject,
    recipeId: MutableState<String>,
    workshop: MutableState<Int>,
    canWrite: Boolean,
    inventory: List<JSONObject>,
    s: State<CraftState>,
    pending: MutableState<Pair<String, JSONObject>?>
) {
    // Bindings are the already-mapped sources. Only processed ones appear below as options.
    Text("Fertigung planen", style = MaterialTheme.typography.titleLarge)
    // Only processed bindings can be picked as a source.
    bindings.filter { it.getString("condition") == "processed" }.forEach { binding ->
        TextButton(onClick = { entryId.value = binding.getString("entry_id") }) {
            // A binding whose entry is missing from the inventory stays selectable and is shown as
            // removed.
            val sourceName = inventory.firstOrNull { it.getString("id") == binding.getString("entry_id") }
                ?.getString("name") ?: "Bestand entfernt"
            // The check mark marks the binding whose entry_id is the stored entry id.
            Text(
                (if (entryId.value == binding.getString("entry_id")) "✓ " else "") +
                    sourceName + " · " + binding.getString("unit")
            )
        }
    }
    // Both fields keep raw text. Validation happens only in the enabled checks of the buttons.
    OutlinedTextField(quantity.value, { quantity.value = it }, label = { Text("Zugeordnete Menge") })
    OutlinedTextField(component.value, { component.value = it }, label = { Text("Herkunfts-Komponente") })
    // Enabled only for a selected entry, a positive whole quantity and a non-blank component, so
    // the fallback of 0 is never used.
    TextButton(
        onClick = { addAllocation(allocations, entryId, quantity, component) },
        enabled = entryId.value.isNotBlank() && quantity.value.toIntOrNull()?.let { it > 0 } == true && component.value.isNotBlank()
    ) { Text("Zuordnen") }
    // Allocations are kept as JSON text and parsed again on every recomposition.
    objects(JSONArray(allocations.value)).forEach { binding ->
        val sourceName = inventory.firstOrNull { it.getString("id") == binding.getString("entry_id") }?.optString("name") ?: "Material"
        // Each stored allocation needs entry_id, quantity and component, or getString and getInt
        // throw during drawing.
        Text("$sourceName: ${binding.getInt("quantity")} · ${binding.getString("component")}")
    }
    // The save button compares against this exact text, so clearing must write "[]" for saving to
    // be disabled again.
    TextButton(onClick = { allocations.value = "[]" }) { Text("Zuordnungen leeren") }
    // The workshop is stored as the list index, 0 to 2, so reordering these names
    // changes what a stored value means.
    listOf("Auszubildenden-Werkstatt", "Gesellen-Werkstatt", "Meister-Werkstatt").forEachIndexed { index, name ->
        TextButton(onClick = { selectWorkshop(index, workshop) }) { WorkshopLabel(index, name, workshop) }
    }
    // The heading depends on whether the target is personal or inside a campaign.
    Text(if (target.campaign == null) "Passende eigene private Ausgabevorlage:" else "Passende kampagnenfreigegebene Ausgabevorlage:")
    // The catalog is JSON text parsed on every recomposition, and the same list is passed to
    // startCrafting to find the chosen item.
    val catalog = objects(JSONArray(s.value.catalog))
    // A tap stores the item_id, and OutputLabel marks the matching item.
    catalog.forEach { item ->
        TextButton(onClick = { selectOutput(item, outputId) }) { OutputLabel(item, outputId) }
    }
    // Output quantity stays text until startCrafting converts it.
    OutlinedTextField(outputQty.value, { outputQty.value = it }, label = { Text("Ausgabemenge") })
    // The justification must be non-blank before saving is enabled.
    OutlinedTextField(reason.value, { reason.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Rollenbegründung") })
    // The click only queues the project request in pending and writes nothing here.
    Button(
        onClick = {
            startCrafting(catalog, d, outputId, recipeId, allocations, workshop, outputQty, reason, pending)
        },
        enabled = canWrite && allocations.value != "[]" && outputId.value.isNotBlank() &&
            outputQty.value.toIntOrNull()?.let { it > 0 } == true && reason.value.isNotBlank()
    ) { Text("Speichern") }
}

// This file holds part of the craft form's top-level functions: the handlers that
// change its fields and the small composables that draw the workshop and output options.
// Members used here and declared in other parts:
//   private fun recipeIdOf(recipeIdDelegate: MutableState<String>): String
//   private fun entryIdOf(entryIdDelegate: MutableState<String>): String
//   private fun quantityOf(quantityDelegate: MutableState<String>): String
//   private fun componentOf(componentDelegate: MutableState<String>): String
//   private fun workshopOf(workshopDelegate: MutableState<Int>): Int
//   private fun outputIdOf(outputIdDelegate: MutableState<String>): String
//   private fun outputQtyOf(outputQtyDelegate: MutableState<String>): String
//   private fun reasonOf(reasonDelegate: MutableState<String>): String
//   private fun allocationsOf(allocationsDelegate: MutableState<String>): String
private fun onComponentChanged(
    it: String,
    componentDelegate: MutableState<String>
) {
    // Stores the new component text without validating it.
    componentDelegate.value = it
}

// Appends the current entry, quantity and component to the JSON list of allocations.
private fun addAllocation(
    allocations: MutableState<String>,
    entryId: MutableState<String>,
    quantity: MutableState<String>,
    component: MutableState<String>
) {
    // The current JSON text is parsed into a fresh array, so the stored string changes only on the
    // assignment at the end.
    val list = JSONArray(allocationsOf(allocations))
    // A non-numeric quantity throws NumberFormatException while building the entry, so the stored
    // list stays unchanged.
    list.put(
        JSONObject()
            .put("entry_id", entryIdOf(entryId))
            .put("quantity", quantityOf(quantity).toInt())
            .put("component", componentOf(component))
    )
    // The list is kept as JSON text and re-parsed on every add.
    allocations.value = list.toString()
}

private fun clearAllocations(allocationsDelegate: MutableState<String>) {
    // An empty JSON array, not an empty string, so later JSONArray parses still succeed.
    allocationsDelegate.value = "[]"
}

/**
 * The index chosen here is sent unchanged as "workshop" in the project request.
 */
private fun selectWorkshop(
    index: Int,
    workshop: MutableState<Int>
) {
    workshop.value = index
}

/**
 * Draws one workshop option and marks it when its index is the stored one.
 */
@Composable
private fun RowScope.WorkshopLabel(
    index: Int,
    label: String,
    workshop: MutableState<Int>
) {
    // The check mark prefixes only the label whose index equals the stored workshop.
    Text((if (workshopOf(workshop) == index) "\u2713 " else "") + label)
}

private fun selectOutput(
    item: JSONObject,
    outputId: MutableState<String>
) {
    // item_id, not the item's name, is stored, so startCrafting can find the item again in the
    // catalog.
    outputId.value = item.getString("item_id")
}

@Composable
private fun RowScope.OutputLabel(
    item: JSONObject,
    outputId: MutableState<String>
) {
    // Selection is matched by item_id, so items sharing a name are told apart.
    Text(
        (if (outputIdOf(outputId) == item.getString("item_id")) "\u2713 " else "") +
            item.getString("name")
    )
}

/**
 * Stores the typed output quantity as raw text.
 */
fun onOutputQtyChanged(
    it: String,
    outputQtyDelegate: MutableState<String>
) {
    outputQtyDelegate.value = it
}

/**
 * Stores the typed justification as raw text.
 */
fun onReasonChanged(
    it: String,
    reasonDelegate: MutableState<String>
) {
    reasonDelegate.value = it
}

// Builds the project request for the chosen output and stores it as the pending call.
private fun startCrafting(
    catalog: List<JSONObject>,
    copy: JSONObject,
    outputId: MutableState<String>,
    recipeId: MutableState<String>,
    allocations: MutableState<String>,
    workshop: MutableState<Int>,
    outputQty: MutableState<String>,
    reason: MutableState<String>,
    pending: MutableState<Pair<String, JSONObject>?>
) {
    // Throws NoSuchElementException when no catalog item has the selected item_id, such as an
    // empty selection, and pending then stays unchanged.
    val out = catalog.first { it.getString("item_id") == outputIdOf(outputId) }
    // Each call draws a fresh request_id. Both versions come from the copy and the catalog item as
    // read now. A non-numeric output quantity throws NumberFormatException before pending is
    // assigned.
    pending.value = "/projects" to JSONObject()
        .put("request_id", UUID.randomUUID())
        .put("expected_version", copy.getInt("copy_version"))
        .put("recipe_id", recipeIdOf(recipeId))
        .put("materials", JSONArray(allocationsOf(allocations)))
        .put("workshop", workshopOf(workshop))
        .put("output_item_id", outputIdOf(outputId))
        .put("output_version", out.getInt("version"))
        .put("output_quantity", outputQtyOf(outputQty).toInt())
        .put("confirm_requirements", true)
        .put("justification", reasonOf(reason))
}

// Panel body for one crafting project: recipe header, material shares, work time and the
// actions that fit the project's status.
@Composable
private fun ColumnScope.craftRouteSnapshotPanel(
    snap: JSONObject,
    p: JSONObject,
    d: JSONObject,
    target: CraftTarget,
    canWrite: Boolean,
    stateDelegate: State<CraftState>,
    pendingDelegate: MutableState<Pair<String, JSONObject>?>
) {
    // Reading through the delegate makes this panel recompose when the CraftState changes.
    val state by stateDelegate

    // The panel requires recipe.name, formula and dc; getString and getInt throw JSONException
    // when a key is missing.
    Text(snap.getJSONObject("recipe").getString("name"), style = MaterialTheme.typography.titleLarge)
    // Unknown status values read "Unbekannt" instead of failing.
    Text(
        "${snap.getString("formula")} gegen DC ${snap.getInt("dc")} · ${when (p.getString("status")) {
            "planned" -> "Geplant"; "succeeded" -> "Erfolgreich"; "failed" -> "Fehlgeschlagen"
            "paused" -> "Unterbrochen"; "cancelled" -> "Aufgegeben (unverbrauchte Reservierung freigegeben)"; else -> "Unbekannt"
        }}",
        color = ice
    )
    // The recipe's work time is shown as text only and is not checked against the logged work.
    Text(
        "Arbeitszeit: ${snap.getJSONObject("recipe").getString("time")}. Keine automatische Wirkung aus Materialtexten.",
        color = muted
    )
    // Without "material_shares" no material section is shown.
    snap.optJSONArray("material_shares")?.objects()?.forEach { share ->
        Text("Materialanteile · ${share.getString("component")}", style = MaterialTheme.typography.titleSmall)
        // Shares whose source units are not comparable are not converted.
        if (share.getString("status") != "comparable_source_units") {
            // Such shares list no per-material amounts.
            Text("Einheiten nicht vergleichbar. Keine automatische Umrechnung.")
        } else {
            // Example: quantity 2 of total 5 with band "primary" reads "…: 2/5 – Hauptprägung".
            // Unknown bands fall back to "Materialidentität".
            share.getJSONArray("materials").objects().forEach { material ->
                val band = when (material.getString("band")) {
                    "primary" -> "Hauptprägung"; "secondary" -> "Nebenprägung"; "trace" -> "Spur"
                    else -> "Materialidentität"
                }
                Text("${material.getString("name")}: ${material.getInt("quantity")}/${material.getInt("total")} – $band")
                // optString leaves the line empty when property_text is missing.
                Text(material.optString("property_text"), color = muted)
            }
        }
        Text("Beschreibende Quellenangaben; keine automatisch gebuchten Materialeffekte.", color = muted)
    }
    // Time comes from the project itself, else from the "project_time" map keyed by project id;
    // with neither, the time section is skipped and the finish button stays disabled.
    val timeJson = p.optJSONObject("time") ?: d.optJSONObject("project_time")?.optJSONObject(p.getString("id"))
    // The worked and required minutes are read from whichever time object was found.
    if (timeJson != null) {
        Text("Bestätigte Arbeit: ${timeJson.optInt("worked_minutes")} / ${timeJson.opt("required_minutes")} Minuten")
        // Planning appears only for planned projects and uses the same editor gate as cancelling.
        if (p.getString("status") == "planned" && (target.dm || target.campaign == null)) {
            // Keyed by project id, so the plan inputs start empty again when another project takes
            // this slot.
            var dayPlan by rememberSaveable(p.getString("id")) { mutableStateOf("") }
            // Holds the hours as text. workMinutes turns it into minutes for both the enabled
            // check and the request.
            var hoursPlan by rememberSaveable(p.getString("id")) { mutableStateOf("") }
            // The day picker writes the bare day number into dayPlan.
            CraftDay(state, dayPlan, { dayPlan = it }, canWrite)
            OutlinedTextField(hoursPlan, { hoursPlan = it }, label = { Text("Arbeitszeit in Stunden", maxLines = 999) })
            // Enabled for a positive day and 1 to 480 minutes, which is at most eight hours. These
            // checks let submitPlan convert without failing.
            Button(
                { submitPlan(p, d, dayPlan, hoursPlan, pendingDelegate) },
                enabled = canWrite && dayPlan.toIntOrNull()?.let { it > 0 } == true &&
                    workMinutes(hoursPlan)?.let { it in 1..480 } == true
            ) { Text("Sitzungsplanung speichern", maxLines = 999) }
        }
    }
    // Same gate as planning and finishing: only the DM, or anyone outside a campaign, may change
    // the project.
    if (p.getString("status") in listOf("planned", "paused") && (target.dm || target.campaign == null)) {
        // Cancelling is offered for planned and paused projects. The label names which state is
        // given up.
        TextButton({ cancelCraft(p, d, pendingDelegate) }, enabled = canWrite) {
            Text(
                if (p.getString("status") == "paused") "Unterbrechung aufgeben, unverbrauchte Reservierung freigeben"
                else "Planung aufgeben, unverbrauchte Reservierung freigeben",
                maxLines = 999
            )
        }
        // Reset queues the /reset request. The dialog then warns that recipe and materials must be
        // chosen again.
        TextButton({ resetCraft(p, d, pendingDelegate) }, enabled = canWrite) {
            Text("Angaben löschen und neu auswählen", maxLines = 999)
        }
    }
    // The finishing inputs appear only for planned projects, and each is keyed by project id so it
    // belongs to that project.
    if (p.getString("status") == "planned" && (target.dm || target.campaign == null)) {
        var die by rememberSaveable(p.getString("id")) { mutableStateOf("") }
        var why by rememberSaveable(p.getString("id")) { mutableStateOf("") }
        var qualified by rememberSaveable(p.getString("id")) { mutableStateOf(false) }
        // The die value is typed from a physical roll. The app never rolls it.
        OutlinedTextField(die, { die = it }, label = { Text("Externer roher W20 (1–20)", maxLines = 999) })
        OutlinedTextField(why, { why = it }, label = { Text("Würfelbegründung verpflichtend", maxLines = 999) })
        Row {
            // The qualified flag is sent as "qualifying" with the finish request.
            Checkbox(qualified, { qualified = it })
            Text("Eigenständig nutzbarer qualifizierender Auftrag gemäß Quellen; keine Teil-/Übungsschritte")
        }
        // Finishing needs remaining_minutes to be exactly 0; a missing key defaults to -1 and
        // keeps it disabled. A non-numeric die (null) is not in 1..20.
        Button(
            { submitFinish(p, d, die, qualified, why, pendingDelegate) },
            enabled = canWrite && timeJson?.optInt("remaining_minutes", -1) == 0 &&
                die.toIntOrNull() in 1..20 && why.isNotBlank()
        ) {
            // Enabled only when no work time remains, the die is between 1 and 20, and a reason is
            // given.
            Text("Abschluss bestätigen", maxLines = 999)
        }
    } else if (p.getString("status") in listOf("succeeded", "failed")) {
        // A succeeded or failed project must carry "result"; getJSONObject throws otherwise.
        p.getJSONObject("result").let { result ->
            Text("Externer Wurf ${result.getInt("die")} · Gesamtergebnis ${result.getInt("total")}")
            // reason is required in the result, while time is optional and shows empty when
            // missing.
            Text(result.getString("reason"))
            // Each change requires allocated, consumed, recoverable and unit.
            result.optJSONArray("material_changes")?.objects()?.forEach { change ->
                Text("Eingesetzt ${change.getInt("allocated")} · Verbraucht ${change.getInt("consumed")} · Verbleibend ${change.getInt("recoverable")} (${change.getString("unit")})")
            }
            // optString shows an empty line when the result has no time.
            Text(result.optString("time"), color = muted)
        }
    }
}

// A fresh request_id is generated on every press, so two presses never
// share an id.
private fun submitPlan(project: JSONObject, copy: JSONObject, day: String, hours: String, pendingDelegate: MutableState<Pair<String, JSONObject>?>) {
    // Writing through the delegate sets the shared pending state that the confirmation dialog
    // reads.
    var pending by pendingDelegate
    // day.toInt() cannot fail here because the button enables only when toIntOrNull returns a
    // positive value.
    pending = "/projects/${project.getString("id")}/work" to JSONObject()
        .put("request_id", UUID.randomUUID()).put("expected_version", copy.getInt("copy_version"))
        .put("game_day", day.toInt()).put("minutes", workMinutes(hours)).put("confirm", true)
}

/**
 * Queues a cancel request guarded by the current copy_version. The release of the reservation is
 * handled once the request is confirmed and sent.
 */
private fun cancelCraft(project: JSONObject, copy: JSONObject, pendingDelegate: MutableState<Pair<String, JSONObject>?>) {
    var pending by pendingDelegate
    pending = "/projects/${project.getString("id")}/cancel" to
        JSONObject().put("expected_version", copy.getInt("copy_version")).put("confirm", true)
}

// Deletes the project's inputs on the server, releasing its reservation, so that recipe and
// materials can be chosen again.
private fun resetCraft(project: JSONObject, copy: JSONObject, pendingDelegate: MutableState<Pair<String, JSONObject>?>) {
    var pending by pendingDelegate
    pending = "/projects/${project.getString("id")}/reset" to
        JSONObject().put("expected_version", copy.getInt("copy_version")).put("confirm", true)
}

// Finishing sends both the project's own version and the copy version, while the other writes
// send only the copy version as expected_version.
private fun submitFinish(project: JSONObject, copy: JSONObject, die: String, qualifying: Boolean, why: String, pendingDelegate: MutableState<Pair<String, JSONObject>?>) {
    // die.toInt() cannot fail here because the button requires a value in 1..20.
    var pending by pendingDelegate
    pending = "/projects/${project.getString("id")}/finish" to JSONObject()
        .put("expected_version", project.getInt("version")).put("expected_copy_version", copy.getInt("copy_version"))
        .put("die", die.toInt()).put("confirm", true).put("qualifying", qualifying).put("reason", why)
}

/**
 * Draws one inventory entry with its quantity, e.g. "✓ Eisen × 3" when it is the selected one.
 */
@Composable
fun RowScope.EntryLabel(entry: JSONObject, entryId: MutableState<String>) {
    // Prefixes "✓ " only when the stored id equals this entry's id. getString throws if the entry
    // has no "id".
    val selected = entryId.value == entry.getString("id")
    Text(
        "${if(selected) "✓ " else ""}${entry.getString("name")} × ${entry.getInt("quantity")}"
    )
}

/**
 * Draws one material by name, marked when its id is the stored material id.
 */
@Composable
fun RowScope.MaterialLabel(material: JSONObject, materialId: MutableState<String>) {
    val selected = materialId.value == material.getString("id")
    Text("${if(selected) "✓ " else ""}${material.getString("name")}")
}

/**
 * Lists all given materials as selectable labels, with a raw-state checkbox and a button that
 * queues the same /materials body as submitCraft.
 */
@Composable
fun MaterialControls(
    materials: List<JSONObject>,
    entryId: MutableState<String>,
    materialId: MutableState<String>,
    rawState: MutableState<Boolean>,
    detail: JSONObject,
    pending: MutableState<Pair<String, JSONObject>?>
) {
    // The filter text is kept with remember only, so it resets when the screen is recreated.
    var filter by remember { mutableStateOf("") }
    OutlinedTextField(filter, onValueChange = { filter = it })
    for (material in materials) {
        // Selecting replaces any earlier material id, so only one label shows the check mark.
        TextButton(onClick = { materialId.value = material.getString("id") }) { MaterialLabel(material, materialId) }
    }
    // The checkbox writes rawState, which decides between "raw" and "processed" in the queued
    // body.
    Row { Checkbox(rawState.value, onCheckedChange = { rawState.value = it }); Text("État brut") }
    // Only stores the path and body in pending. The checkbox becomes "raw" or "processed", and
    // expected_version is read from detail's copy_version, where getInt throws JSONException if
    // that key is missing or not numeric.
    Button(onClick = { pending.value = "/materials" to JSONObject().put("entry_id", entryId.value).put("material_id", materialId.value).put("condition", if(rawState.value) "raw" else "processed").put("expected_version", detail.getInt("copy_version")).put("confirm_unit_per_piece", true) }) { Text("Demander ce matériau unitaire") }
}
