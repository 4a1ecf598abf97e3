package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable
fun BoxWithConstraintsScope.craftRouteContent(
    back: () -> Unit,
    t: CraftTarget,
    controller: CraftController,
    s: State<CraftState>,
    profession: MutableState<Any?>,
    pending: MutableState<Any?>,
    recipeId: MutableState<Any?>,
    entryId: MutableState<Any?>,
    materialId: MutableState<Any?>,
    stateRaw: MutableState<Any?>,
    quantity: MutableState<Any?>,
    component: MutableState<Any?>,
    allocations: MutableState<Any?>,
    outputQty: MutableState<Any?>,
    reason: MutableState<Any?>,
    outputId: MutableState<Any?>,
    workshop: MutableState<Any?>,
) {
    // At 840dp and wider, the tablet background and 32dp outer padding are used.
    val wide = maxWidth >= 840.dp
    Image(painterResource(if (wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
    // Insets and IME padding come before the scroll, so scrolled content stays clear of system
    // bars and the keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(if (wide) 32.dp else 16.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp), Alignment.Start) {
        Image(painterResource(R.drawable.briteno_logo_horizontal), "Briteno", Modifier.fillMaxWidth().height(44.dp), contentScale = ContentScale.Fit)
        TextButton(back, enabled = !craftStateOf(s).busy) { craftBackLabel() }
        Text("Handwerk \u00b7 ${t.name}", color = ink, style = MaterialTheme.typography.headlineMedium)
        Text("W\u00fcrfeln am Spieltisch. Keine Attribute oder Werkstattboni zur Handwerksprobe addieren.", color = ice)
        if (craftStateOf(s).busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        craftStateOf(s).error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Keyed on controller so the same action is reused across recompositions.
        val onRetry = remember(controller) { craftRetryAction(controller) }
        TextButton(onRetry, enabled = !craftStateOf(s).busy) { craftRollLabel() }
        val data = craftStateOf(s).data
        val reference = craftStateOf(s).reference
        // Nothing below renders until both payloads exist. JSONObject throws on malformed text.
        if (data != null && reference != null) {
            val json = JSONObject(data)
            val referenceJson = JSONObject(reference)
            // Editing needs an idle, certain state and either a personal target (no campaign) or
            // DM rights. Each panel gets this one flag.
            val canEdit = !craftStateOf(s).busy && !craftStateOf(s).uncertain && (t.campaign == null || t.dm)
            val professionName = json.optString("profession")
            val bonus = json.optInt("bonus", 0)
            // The "pb" key wins, then "proficiency_bonus", then 0.
            val pb = json.optInt("pb", json.optInt("proficiency_bonus", 0))
            professionPanel(professionName, json, bonus, pb, canEdit, profession, t, pending)
            json.optJSONObject("progress")?.let { progressPanel(it) }
            Text("Fertigungsfehlschlag: 25 % bzw. 50 % Verlust, je eingesetzter unteilbarer Materialposition aufgerundet. Erst nach Best\u00e4tigung gebucht.", color = ice)
            // Without a chosen profession every recipe is listed
            val recipes = objects(referenceJson.getJSONArray("recipes")).filter { professionName.isNullOrBlank() || it.getString("profession") == professionName }
            // rememberSaveable keeps the reference toggle across configuration changes.
            var showAll by rememberSaveable { mutableStateOf(false) }
            val onToggle = remember { { showAll = !showAll } }
            TextButton(onToggle) { craftRefreshLabel() }
            if (showAll) recipePanel(referenceJson)
            recipeListPanel(recipes, recipeId)
            // The selection is matched only against the profession-filtered list, so a stored id
            // from another profession yields null and hides the recipe panel and the craft form.
            val recipe = recipes.firstOrNull { it.getString("id") == recipeId.recipeIdOf() }
            recipe?.let { selectedRecipePanel(it) }
            val reservations = json.optJSONObject("reservations") ?: JSONObject()
            if (reservations.length() > 0) reservationsPanel(reservations, json)
            // inventory, materials and projects are required keys, and getJSONArray throws if they
            // are absent. A missing reservations key becomes an empty object instead.
            val inventory = objects(json.getJSONArray("inventory"))
            if (inventory.isEmpty()) Text("Dieser Charakterbestand ist leer. Zuerst Gegenst\u00e4nde in genau dieses Inventar aufnehmen; private Originale und Kampagnenbest\u00e4nde sind getrennt.", color = muted)
            val materials = objects(json.getJSONArray("materials"))
            val referenceMaterials = objects(referenceJson.getJSONArray("materials"))
            // Materials stay hidden from non-DM players inside a campaign, even read-only.
            if (t.dm || t.campaign == null) materialsPanel(t, inventory, referenceMaterials, entryId, materialId, stateRaw, json, canEdit, pending)
            // A null recipe compares false, so the form shows only for a selected recipe with
            // execution_supported true and a non-blank profession.
            if ((t.dm || t.campaign == null) && recipe?.optBoolean("execution_supported") == true && !professionName.isNullOrBlank()) {
                craftFormPanel(materials, quantity, component, allocations, entryId, t, outputQty, reason, outputId, json, recipeId, workshop, canEdit, inventory, s, pending)
            }
            val onResource = remember(controller) { craftResourceAction(controller) }
            ResourceWork42(craftStateOf(s), onResource)
            val projects = json.getJSONArray("projects")
            // Each project must carry a snapshot object, or getJSONObject throws.
            for (project in objects(projects)) projectPanel(project.getJSONObject("snapshot"), project, json, t, canEdit, s, pending)
        }
    }
}

@Composable

fun craftBackLabel() = Text("Zur\u00fcck")

@Composable

fun craftRollLabel() = Text("Probe w\u00fcrfeln")

@Composable

fun craftRefreshLabel() = Text("Regelreferenz anzeigen")
