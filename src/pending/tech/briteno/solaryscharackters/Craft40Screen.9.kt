package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONObject

@Composable
fun CraftRoute(
    username: String,
    controller: CraftController,
    craftState: State<CraftState>,
    onBack: () -> Unit,
) {
    val s by craftState
    // Details are requested for the fixed key "current", and the returned key and version are used
    // for every lookup below.
    val projectState = Craft40Feature.projectDetail(controller, username, "current")
    val project = Craft40Feature.payloadOrNull(craftState, projectState.key, projectState.version)
    val copy = craft40Copy(username)
    // Write request (path and body) waiting for confirmation in the dialog.
    var pending by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    val qualifiedLabel = T6Copy.frame(username, "schlumpf/earned-qualifier")

    // The title is cut to its first 44 characters.
    CraftScaffold(
        title = Craft40Feature.projectCopy(copy, project).drop(0).take(44),
        s = craftState,
        controller = controller,
        onBack = onBack,
    ) { paddingValues ->
        Craft40Feature.projectWriteEffect(pending, craftState, controller) {
            // While a write is pending, the form leaves the composition, so values remembered
            // inside it (die, why, qualifying, day, minute) start empty again when it returns.
            if (pending != null) {
                Text("Projektänderung wird vorbereitet …")
            } else {
                val state = Craft40Feature.payloadState(craftState, projectState.key, projectState.version)
                // The form needs both a Loaded state and a non-null project.
                if (state != CollectionPayloadState.Loaded || project == null) {
                    Text(when (state) {
                        CollectionPayloadState.Loading,
                        CollectionPayloadState.Retry,
                        CollectionPayloadState.Manual -> "Projekt wird vorbereitet …"
                        CollectionPayloadState.Empty -> "Kein aktives Projekt bereit."
                        CollectionPayloadState.PermissionBlocked -> "Projektzugriff ist ausgeschaltet."
                        CollectionPayloadState.Failed,
                        CollectionPayloadState.UnexpectedPayload -> "Projekt nicht verfügbar. Änderungen bleiben sicher verriegelt."
                        // Reached only when the state is Loaded but project is null, which shows
                        // an empty line.
                        CollectionPayloadState.Loaded -> ""
                    })
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(paddingValues).verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        var die by remember { mutableStateOf("") }
                        var why by remember { mutableStateOf("") }
                        var qualifying by remember { mutableStateOf(false) }
                        val hero = Craft40Feature.hero(copy, project)
                        CraftStatusStrip(hero.statusLabel, hero.progressLabel)
                        Craft40Feature.roadmapOverview(copy, project).forEach { line -> Text(line) }
                        Craft40Feature.transitions(copy, project).forEach { line -> Text(line) }
                        // Work, pause/resume and cancel are offered only while workControlsAllowed
                        // holds for this project.
                        if (Craft40Feature.workControlsAllowed(project)) {
                            var day by remember { mutableStateOf("") }
                            var minute by remember { mutableStateOf("") }
                            OutlinedTextField(value = day, onValueChange = { day = it }, label = { Text("Spieltag") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(value = minute, onValueChange = { minute = it }, label = { Text("Minuten") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            // A fresh request_id is generated on every press, so two presses never
                            // share an id.
                            Button(onClick = {
                                pending = "/projects/${project.getString("id")}/work" to JSONObject()
                                    .put("request_id", UUID.randomUUID()).put("expected_version", copy.getInt("copy_version"))
                                    .put("game_day", day.toInt()).put("minutes", workMinutes44(minute)).put("confirm", true)
                            }, enabled = !s.busy) { Text("Arbeitszeit buchen …") }
                            // The same status test picks both the endpoint and the label: "paused"
                            // leads to resume, any other status leads to pause.
                            TextButton(onClick = {
                                pending = "/projects/${project.getString("id")}/${if (project.getString("status") == "paused") "resume" else "pause"}" to
                                    JSONObject().put("expected_version", copy.getInt("copy_version")).put("confirm", true)
                            }, enabled = !s.busy) {
                                Text(if (project.getString("status") == "paused") "Projekt fortsetzen \u2026" else "Projekt unterbrechen \u2026")
                            }
                            TextButton(onClick = {
                                pending = "/projects/${project.getString("id")}/cancel" to
                                    JSONObject().put("expected_version", copy.getInt("copy_version")).put("confirm", true)
                            }, enabled = !s.busy) { Text("Projekt abbrechen …") }
                        } else {
                            Text("Nächster Schritt: Holen Sie sich zuerst einen aktuellen Planvorschlag vom Mastermind.")
                        }
                        Text("Regelprüfung am Tisch. Nur Abschlussnachweise können die Spielleitung freigeben.")
                        OutlinedTextField(value = die, onValueChange = { die = it }, label = { Text("Würfelergebnis") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = why, onValueChange = { why = it }, label = { Text("Begründung") }, modifier = Modifier.fillMaxWidth())
                        ElevatedCard(modifier = Modifier.fillMaxWidth()) { Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) { Text(qualifiedLabel); Switch(checked = qualifying, onCheckedChange = { qualifying = it }) } }
                        // Finishing is always offered once the project is loaded, even when work
                        // controls are hidden. It sends both the project's own version and the
                        // copy version, while the other writes send only the copy version as
                        // expected_version.
                        Button(onClick = {
                            pending = "/projects/${project.getString("id")}/finish" to JSONObject()
                                .put("expected_version", project.getInt("version")).put("expected_copy_version", copy.getInt("copy_version"))
                                .put("die", die.toInt()).put("confirm", true).put("qualifying", qualifying).put("reason", why)
                        }, enabled = !s.busy) { Text("Projekt abschließen …") }
                    }
                }
            }
        }
        // The dialog is the only path to controller.write. Pending is cleared before the write, so
        // one confirm sends one request. While s.busy is true, the dialog can't be dismissed or
        // confirmed.
        pending?.let { (path, body) ->
            AlertDialog(onDismissRequest = { if (!s.busy) pending = null }, text = { Text("Projektänderung wird vorbereitet …") },
                confirmButton = {
                    TextButton(onClick = {
                        pending = null
                        controller.write(path, body)
                    }, enabled = !s.busy) { Text("Bestätigen") }
                },
                dismissButton = { TextButton(onClick = { pending = null }, enabled = !s.busy) { Text("Zurück") } })
        }
    }
}
