/*
 * Loads, edits and saves the NPC links of a private quest draft. All panel state is held in
 * holders keyed on the outer draft revision. Each button sets busy before it launches work in the
 * remembered coroutine scope, and every control is disabled while busy is set. loadNpcLinks fills
 * the raw link text and the link revision from a GET of "npc-links". npcLinkFailure sorts errors
 * into session loss or a panel message, and questNpcLines turns the NPC list into the lines shown
 * in the edit dialog.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Reads the draft's current NPC links: the answer holds the link revision and the links array.
 * raw keeps the array as text for the editor; serverRevision is sent back as expected_revision.
 */
internal suspend fun loadNpcLinks(
    call: suspend (String, String?, String) -> String,
    raw: MutableState<String>,
    serverRevision: MutableIntState,
) {
    // The call takes a path, an optional body and a method, and this GET passes no body. If
    // "links" is missing, getJSONArray throws before anything is assigned.
    val current = JSONObject(call("npc-links", null, "GET"))
    // raw is written before the revision is read, so an answer without "revision" leaves raw with
    // the new links while serverRevision keeps its old value.
    raw.value = current.getJSONArray("links").toString()
    serverRevision.intValue = current.getInt("revision")
}

/**
 * 401, 403 and 404 hand the status to lost (the session or the campaign is gone); any other
 * failure only shows a message in the panel.
 */
internal fun npcLinkFailure(lost: (Int) -> Unit, error: MutableState<String?>, e: Exception) {
    // Any other exception goes to the message branch and never calls lost, including an
    // ApiException with another status or a JSON parse error.
    if (e is ApiException && e.status in listOf(401, 403, 404)) lost(e.status)
    else error.value = "NPC-Zuordnung nicht geladen. Verbindung prüfen und erneut versuchen."
}

/**
 * One line per campaign NPC record ("name · id"), so links can name the record they point to.
 */
internal fun questNpcLines(npcs: String): List<String> = runCatching {
    // Any failure inside runCatching empties the whole list rather than skipping one row, for
    // example text that is not an array or an element that is not an object.
    val rows = JSONArray(npcs)
    (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        // A row may nest its fields under "data", but the id always comes from the outer row. If
        // neither "id" nor "record_id" exists, the id is an empty string. For example,
        // {"id":"7","data":{"name":""}} gives "NPC · 7".
        val data = row.optJSONObject("data") ?: row
        "${data.optString("name").ifBlank { "NPC" }} · ${row.optString("id", row.optString("record_id"))}"
    }
}.getOrDefault(emptyList())

// NPC links of the DM's private quest draft: load NPCs and links, edit the links array, save it
// with the revision last read, and show the link history. Keyed on the draft revision, so a new
// revision starts from a fresh server copy.
@Composable
fun QuestNpcPanel(
    revision: Int,
    call: suspend (String, String?, String) -> String,
    lost: (Int) -> Unit,
    refresh: () -> Unit,
) {
    val npcs = remember(revision) { mutableStateOf("[]") }
    val raw = remember(revision) { mutableStateOf("[]") }
    // Stays 0 until links are read. The dialog shows this number, and the save path gets the same
    // holder.
    val serverRevision = remember(revision) { mutableIntStateOf(0) }
    // edit is what the text field changes, and raw stays the last server copy. Abbrechen copies
    // raw back into edit.
    val edit = remember(revision) { mutableStateOf("[]") }
    val dialog = remember(revision) { mutableStateOf(false) }
    val error = remember(revision) { mutableStateOf<String?>(null) }
    val busy = remember(revision) { mutableStateOf(false) }
    val history = remember(revision) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    BritenoPanel {
        Text("NPC-Zuordnung", color = ice, style = MaterialTheme.typography.titleLarge)
        Text("Verknüpft Kampagnen-NPCs mit diesem privaten Entwurf. Gespeichert wird nur nach ausdrücklicher Bestätigung.", color = muted)
        // The bar appears for any running load or save, because all three actions share the one
        // busy flag.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The loader also gets the dialog, edit and raw holders alongside the NPC list.
        OutlinedButton({ busy.value = true; scope.launch { QuestNpcLoadNpcs(call, npcs, raw, serverRevision, edit, dialog, error, lost, busy)() } }, enabled = !busy.value) { Text("NPCs zuordnen") }
        TextButton({ busy.value = true; scope.launch { QuestNpcLoadHistory(call, history, lost, error, busy)() } }, enabled = !busy.value) { Text("Zuordnungsverlauf anzeigen") }
        // History text is shown only when it is not blank, so an empty answer shows nothing.
        if (history.value.isNotBlank()) Text(history.value, color = muted)
    }
    if (dialog.value) {
        // Tapping outside does nothing while busy, so the dialog stays open during a save.
        AlertDialog(
            onDismissRequest = { if (!busy.value) dialog.value = false },
            title = { Text("NPC-Zuordnung bearbeiten") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("Zuordnungsstand ${serverRevision.intValue}", color = ice)
                    // Recomputed on every recomposition from the npcs text, so a malformed list
                    // simply shows no lines.
                    questNpcLines(npcs.value).forEach { Text(it, color = muted) }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The links are edited as free JSON text, and nothing here checks that the
                    // text parses.
                    OutlinedTextField(edit.value, { edit.value = it }, Modifier.fillMaxWidth().testTag("quest-npc-links"), enabled = !busy.value, label = { Text("Zuordnungen (JSON-Liste)") }, minLines = 3)
                }
            },
            confirmButton = { TextButton({ busy.value = true; scope.launch { QuestNpcSaveLinks(call, refresh, serverRevision, edit, raw, dialog, error, lost, busy)() } }, enabled = !busy.value) { Text("Zuordnung speichern") } },
            dismissButton = { TextButton({ dialog.value = false; edit.value = raw.value }, enabled = !busy.value) { Text("Abbrechen") } },
        )
    }
}
