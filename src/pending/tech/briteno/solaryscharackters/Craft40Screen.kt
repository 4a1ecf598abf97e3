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

/**
 * getJSONObject throws if an element is not an object.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

@Composable
fun CraftRoute(controller: CraftController) {
    val state by controller.state.collectAsStateWithLifecycle()
    // Nothing is drawn without a target, and the BackHandler below is not registered, so system
    // back falls through.
    val target = state.target ?: return
    // Keyed by target.id, so every field resets when the target changes, and survives recreation
    // only while the target stays the same.
    val profession = rememberSaveable(target.id) { mutableStateOf("") }
    val recipeId = rememberSaveable(target.id) { mutableStateOf("") }
    val materialId = rememberSaveable(target.id) { mutableStateOf("") }
    val entryId = rememberSaveable(target.id) { mutableStateOf("") }
    val stateRaw = rememberSaveable(target.id) { mutableStateOf("clean") }
    val qty = rememberSaveable(target.id) { mutableStateOf("1") }
    val component = rememberSaveable(target.id) { mutableStateOf("") }
    val workshop = rememberSaveable(target.id) { mutableStateOf("workshop") }
    val outputId = rememberSaveable(target.id) { mutableStateOf("") }
    val outputQty = rememberSaveable(target.id) { mutableStateOf("1") }
    val reason = rememberSaveable(target.id) { mutableStateOf("") }
    // Allocations are kept as JSON text, and only the exact string "[]" counts as empty for the
    // dirty check.
    val allocations = rememberSaveable(target.id) { mutableStateOf("[]") }
    // Plain remember, because a JSONObject cannot be saved. Any pending confirmation is dropped
    // when the screen is recreated.
    val pending = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    val confirmDiscard = remember { mutableStateOf(false) }
    // Unsaved input that makes leaving ask for confirmation first
    val dirty = allocations.value != "[]" || reason.value.isNotBlank() || profession.value.isNotBlank() || recipeId.value.isNotBlank() || component.value.isNotBlank()

    fun requestExit() { if (dirty) confirmDiscard.value = true else controller.close() }
    // Intercepts system back, so leaving with unsaved input goes through the discard dialog.
    BackHandler(onBack = ::requestExit)

    BoxWithConstraints(Modifier.fillMaxSize().background(background)) {
        val width = maxWidth
        val height = maxHeight
        val landscape = width > height
        val tablet = width >= 600.dp
        // Portrait always uses 24dp. Landscape narrows the margin with width, so a 540dp-wide
        // landscape screen gets 16dp.
        val margin = if (!landscape) 24.dp else when { width < 360.dp -> 12.dp; width < 600.dp -> 16.dp; else -> 24.dp }
        // Caps line length, which is wider only for the two-pane tablet landscape layout.
        val contentWidth = if (tablet && landscape) 1100.dp else 700.dp
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = margin, vertical = 10.dp).widthIn(max = contentWidth).align(Alignment.TopCenter), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = ::requestExit, modifier = Modifier.heightIn(min = 48.dp).semantics{contentDescription="Return to character form"}){Text("Back", color=CharacterTheme.accent)}
                Spacer(Modifier.weight(1f))
                TextButton(onClick = ::requestExit, modifier=Modifier.heightIn(min=48.dp).semantics{contentDescription="Close crafting"}){Text("X", color=CharacterTheme.accent, fontWeight=FontWeight.Black)}
            }
            Text(target.name, color=CharacterTheme.onBackground, style=MaterialTheme.typography.titleLarge, fontWeight=FontWeight.Black, maxLines=2, overflow=TextOverflow.Ellipsis, modifier=Modifier.semantics{heading()})
            // Both actions are disabled while the controller is busy, so a second request cannot
            // start while one is running.
            state.activeTransactionId?.let { active -> Text("Crafting transaction active", color=CharacterTheme.gold, fontWeight=FontWeight.Bold); Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){ Button({ controller.finishTransaction("finalize", active, fieldContext(profession, recipeId, materialId, component, workshop, outputId, outputQty, reason, allocations)) }, enabled=!state.busy, modifier=Modifier.heightIn(min=48.dp).weight(1f), colors=ButtonDefaults.buttonColors(CharacterTheme.accent)){Text("Finalize")}; OutlinedButton(onClick={ pending.value=Pair("craft.cancel", JSONObject(mapOf("transactionId" to active))); controller.finishTransaction("cancel", active, fieldContext(profession, recipeId, materialId, component, workshop, outputId, outputQty, reason, allocations)) }, enabled=!state.busy, modifier=Modifier.heightIn(min=48.dp).weight(1f)){Text("Cancel")} } }
            state.error?.let{Text(it, color=CharacterTheme.criticalAmber, fontWeight=FontWeight.Bold, modifier=Modifier.semantics{liveRegion= LiveRegionMode.Polite})}
            // Weight makes the main area take whatever height the header, transaction row and
            // error leave.
            val mainModifier = Modifier.weight(1f).fillMaxWidth()
            // Two panes side by side only on a landscape tablet. Otherwise the orders list is
            // stacked below at a fixed 230dp or 180dp height.
            if (tablet && landscape) {
                Row(mainModifier, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    CraftTabs(state, controller, profession, recipeId, materialId, entryId, stateRaw, qty, component, allocations, outputQty, reason, outputId, workshop, pending, Modifier.weight(1.05f).fillMaxHeight())
                    CraftOrders(state, controller, Modifier.weight(.95f).fillMaxHeight())
                }
            } else Column(mainModifier, verticalArrangement = Arrangement.spacedBy(10.dp)){ CraftTabs(state, controller, profession, recipeId, materialId, entryId, stateRaw, qty, component, allocations, outputQty, reason, outputId, workshop, pending, Modifier.weight(1f).fillMaxWidth()); CraftOrders(state, controller, Modifier.height(if(tablet) 230.dp else 180.dp).fillMaxWidth()) }
        }
    }

    // The action is sent only from Confirm. Dismissing or Cancel clears it without calling the
    // controller.
    pending.value?.let { (kind, body) -> AlertDialog(onDismissRequest={pending.value=null}, title={Text("Confirm Action")}, text={Text("Proceed? This action may consume resources and change crafting state.")}, confirmButton={Button({controller.confirm(kind, body);pending.value=null}){Text("Confirm")}}, dismissButton={OutlinedButton({pending.value=null}){Text("Cancel")}}) }
    // Only Discard closes the screen. Stay and outside dismissal just hide the dialog and keep the
    // input.
    if (confirmDiscard.value) AlertDialog(onDismissRequest={confirmDiscard.value=false}, title={Text("Discard Changes?")}, confirmButton={Button({confirmDiscard.value=false;controller.close()}){Text("Discard")}}, dismissButton={OutlinedButton({confirmDiscard.value=false}){Text("Stay")}})
}
