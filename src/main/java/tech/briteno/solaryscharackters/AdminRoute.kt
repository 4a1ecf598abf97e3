/*
 * Renders the operator area from AdminController's state and sends every button press back as a
 * controller call. AdminRoute shows the status header first, then either the elevation panel or a
 * re-check button, then the page tabs and every panel whose page matches s.page. Several panels
 * can stack: "changes" shows ChangesPanel and the generic PagePanel, while "rules" shows
 * RulesPanel and PagePanel. Rows arrive as JSONObjects and are labelled through heading(). Local
 * remembered state holds only form inputs, the list offset and confirmations, and each is keyed so
 * that it resets when the page, draft or case changes.
 */
package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.background
import tech.briteno.solaryscharackters.ui.theme.muted

// The pages of the operator area, as AdminController.list names them.
private val adminPages = listOf("structure" to "Struktur", "sources" to "Quellen", "rules" to "Regeln", "changes" to "Änderungen", "support" to "Support")

// A row's heading: the first of its naming fields that is filled in.
private fun JSONObject.heading(): String =
    listOf("title", "name", "username", "summary", "id").firstNotNullOfOrNull { optString(it).ifBlank { null } } ?: "Eintrag"

/**
 * The operator area: eligibility, passkey registration and admin mode, the content pages with
 * changes and notices, support cases and private rule drafts. Back leaves it through clear().
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminRoute(controller: AdminController, passkeys: PasskeyBridge) {
    val s by controller.state.collectAsState()
    // Back and the header's back arrow are both ignored while a request is running.
    BackHandler(true) { if (!s.busy) controller.clear() }
    Column(
        Modifier.fillMaxSize().background(background).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BritenoPanel(title = "Betreiberbereich", subtitle = s.identity, onBack = { if (!s.busy) controller.clear() }) {
            if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            s.status?.let { Text(it) }
            if (s.uncertain) Text("Ergebnis unklar: erst neu laden, dann erneut entscheiden.", color = muted)
            // The one-time secret stays visible until hideSecret is pressed or the state drops it.
            s.permitSecret?.let { secret ->
                Text("Einmaliges Geheimnis", style = MaterialTheme.typography.titleMedium)
                Text(secret, fontFamily = FontFamily.Monospace)
                TextButton(onClick = controller::hideSecret) { Text("Geheimnis ausblenden") }
            }
        }
        // Without eligibility, the re-check button appears only while no page has been loaded.
        if (s.eligible) {
            ElevationPanel(s, passkeys, controller)
        } else if (s.page.isEmpty()) {
            OutlinedButton(onClick = controller::refresh, enabled = !s.busy) { Text("Berechtigung erneut prüfen") }
        }
        // The tabs appear only when eligible. The active page gets a filled button and the others
        // an outlined one, and each press calls list(page) without an offset.
        if (s.eligible) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                adminPages.forEach { (page, label) ->
                    if (page == s.page) Button(onClick = { controller.list(page) }, enabled = !s.busy) { Text(label) }
                    else OutlinedButton(onClick = { controller.list(page) }, enabled = !s.busy) { Text(label) }
                }
            }
        }
        // The order sets the layout: ChangesPanel and RulesPanel sit above the generic list, and
        // SupportPanel sits below it.
        if (s.page == "changes") ChangesPanel(s, controller)
        if (s.page == "rules") RulesPanel(s, controller)
        if (s.page.isNotEmpty()) PagePanel(s, controller)
        if (s.page == "support") SupportPanel(s, controller)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ElevationPanel(s: AdminState, passkeys: PasskeyBridge, controller: AdminController) {
    BritenoPanel(title = "Admin-Modus") {
        // remaining counts seconds, so 125 shows as "2:05" and 59 as "0:59".
        Text(
            if (s.active) "Aktiv, noch ${s.remaining / 60}:${(s.remaining % 60).toString().padStart(2, '0')} Minuten." else "Nicht aktiv. Privilegierte Aktionen brauchen eine Passkey-Bestätigung.",
            color = muted,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Activation needs an idle state, an inactive admin mode and the server-reported
            // availability all at once.
            Button(onClick = { controller.activate(passkeys) }, enabled = !s.busy && !s.active && s.activationAvailable) { Text("Mit Passkey aktivieren") }
            OutlinedButton(onClick = controller::deactivate, enabled = !s.busy) { Text("Admin-Modus beenden") }
        }
        if (!s.activationAvailable) Text("Sichere Passkey-Aktivierung noch nicht verfügbar.", color = muted)
        // The three inputs are remembered inside the if, so they are forgotten each time the
        // registration section is closed.
        var register by remember { mutableStateOf(false) }
        TextButton(onClick = { register = !register }) { Text("Passkey registrieren") }
        if (register) {
            var password by remember { mutableStateOf("") }
            var permitId by remember { mutableStateOf("") }
            var permitSecret by remember { mutableStateOf("") }
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Aktuelles Passwort") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            OutlinedTextField(permitId, { permitId = it }, Modifier.fillMaxWidth(), label = { Text("Freigabe-ID") }, singleLine = true)
            OutlinedTextField(permitSecret, { permitSecret = it }, Modifier.fillMaxWidth(), label = { Text("Freigabe-Geheimnis") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // Password, permit ID and permit secret go to register exactly as typed, together with
            // the passkey bridge.
            Button(onClick = { controller.register(passkeys, password, permitId, permitSecret) }, enabled = !s.busy) { Text("Passkey anlegen") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PagePanel(s: AdminState, controller: AdminController) {
    // The offset of the loaded page; a new page starts at the beginning.
    var offset by remember(s.page) { mutableIntStateOf(0) }
    // The title is the label of the current page, and "Einträge" is used for a page not in
    // adminPages.
    BritenoPanel(title = adminPages.firstOrNull { it.first == s.page }?.second ?: "Einträge") {
        if (s.items.isEmpty()) Text("Keine Einträge.", color = muted)
        s.items.forEach { row ->
            key(row.optString("id")) {
                Text(row.heading(), style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { controller.select(row) }, enabled = !s.busy) { Text("Öffnen") }
                    if (s.page == "sources") TextButton(onClick = { controller.prepareSource(row) }, enabled = !s.busy) { Text("Als Regelentwurf übernehmen") }
                }
            }
        }
        // Pages hold 20 rows; the list pages move on by that step.
        if (s.page != "changes") FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stepping back moves 20 rows but never below 0: at offset 20 it goes to 0, and the
            // button then turns off.
            OutlinedButton(onClick = { offset = (offset - 20).coerceAtLeast(0); controller.list(s.page, offset) }, enabled = !s.busy && offset > 0) { Text("Vorherige Seite") }
            // A page with fewer than 20 rows turns Next off; the offset grows before list is
            // called with the new value.
            OutlinedButton(onClick = { offset += 20; controller.list(s.page, offset) }, enabled = !s.busy && s.items.size >= 20) { Text("Nächste Seite") }
        }
        // The selected row is shown as indented JSON, except on the rules page, where RulesPanel
        // edits it instead.
        s.selected?.takeIf { s.page != "rules" }?.let { Text(it.toString(2), fontFamily = FontFamily.Monospace) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChangesPanel(s: AdminState, controller: AdminController) {
    BritenoPanel(title = "Änderungen und Hinweise") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { controller.changes() }, enabled = !s.busy) { Text("Inhaltsänderungen") }
            OutlinedButton(onClick = { controller.ruleChanges() }, enabled = !s.busy) { Text("Regeländerungen") }
        }
        // optBoolean treats a missing acknowledged flag as false, so such notices count as unread.
        s.notices.forEach { notice ->
            key(notice.optString("id")) {
                Text(notice.heading(), style = MaterialTheme.typography.titleMedium)
                if (notice.optBoolean("acknowledged")) Text("Gelesen", color = muted)
                // Rule notifications came with the rule-change feed (summary), content notices without it.
                else TextButton(onClick = { if (s.summary != null) controller.acknowledgeRuleNotice(notice.getString("id")) else controller.acknowledgeNotice(notice.getString("id")) }, enabled = !s.busy) { Text("Als gelesen markieren") }
            }
        }
        if (s.impacted.isNotEmpty()) {
            Text("Betroffene Charaktere", style = MaterialTheme.typography.titleMedium)
            s.impacted.forEach { Text(it.heading()) }
        }
    }
}

@Composable
private fun SupportPanel(s: AdminState, controller: AdminController) {
    // With no case selected, the panel is not drawn at all.
    val case = s.selected ?: return
    // The tick is remembered per case id, so opening another case clears it.
    var confirmed by remember(case.optString("id")) { mutableStateOf(false) }
    BritenoPanel(title = "Supportfall freischalten") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = confirmed, onCheckedChange = { confirmed = it })
            Text("Identität über einen vorher bekannten Kontaktweg persönlich geprüft.")
        }
        // Freischalten stays disabled until the identity check is ticked, and the tick is also
        // passed to authorize.
        Button(onClick = { controller.authorize(confirmed) }, enabled = !s.busy && confirmed) { Text("Freischalten") }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RulesPanel(s: AdminState, controller: AdminController) {
    // A selected draft takes priority over a candidate prepared from a source.
    val draft = s.selected ?: s.candidate
    // The edited rule starts from the draft's or the candidate's payload, or from the blank template.
    var document by remember(draft?.toString()) { mutableStateOf(draft?.optJSONObject("payload")?.toString() ?: RuleForm.blank()) }
    // Keyed on the full text of the draft, so any change to the draft or the candidate resets the
    // document and the ability ID and drops local edits.
    var abilityId by remember(draft?.toString()) { mutableStateOf(draft?.optString("ability_id").orEmpty()) }
    // reason and confirmed reset only when the selected draft's id changes, not when it reloads
    // with a new version.
    var reason by remember(s.selected?.optString("id")) { mutableStateOf("") }
    var confirmed by remember(s.selected?.optString("id")) { mutableStateOf(false) }
    val editable = !s.busy
    BritenoPanel(title = "Privater Regelentwurf", subtitle = s.selected?.let { "Entwurf ${it.optString("id")}, Version ${it.optInt("version")}" }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { controller.drafts() }, enabled = editable) { Text("Entwürfe laden") }
        }
        // The ability ID can be entered only for a new draft; once a draft is selected, its loaded
        // value is sent unchanged.
        if (s.selected == null) OutlinedTextField(abilityId, { abilityId = it }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("Fähigkeit (ID)") }, singleLine = true)
        RuleFields(document, { document = it }, editable)
        // The edited text is parsed into a JSONObject only at the moment of saving.
        Button(onClick = { controller.saveRule(JSONObject(document), abilityId) }, enabled = editable) { Text("Entwurf speichern") }
        if (s.selected != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // compare only needs an idle state, and its result in s.comparison is what unlocks
                // publishing.
                OutlinedButton(onClick = controller::compare, enabled = !s.busy) { Text("Mit veröffentlichter Regel vergleichen") }
                OutlinedButton(onClick = controller::discardRule, enabled = editable) { Text("Entwurf verwerfen") }
            }
            s.comparison?.let { Text(it.toString(2), fontFamily = FontFamily.Monospace) }
            OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("Begründung der Veröffentlichung") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = confirmed, onCheckedChange = { confirmed = it }, enabled = editable)
                Text("Veröffentlichung ausdrücklich bestätigen.")
            }
            // Publishing needs an idle state, a comparison, a non-blank reason and the explicit
            // tick.
            Button(onClick = { controller.publish(reason, confirmed) }, enabled = editable && s.comparison != null && confirmed && reason.isNotBlank()) { Text("Veröffentlichen") }
        }
    }
}
