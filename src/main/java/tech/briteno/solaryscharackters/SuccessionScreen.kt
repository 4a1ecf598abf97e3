/*
 * Renders the campaign's DM succession: the current offer, a button for the named successor to
 * accept, and, for the DM of an active campaign, a list of members to name. SuccessionPanel
 * connects a SuccessionController to SuccessionContent, which draws only from a SuccessionState
 * and reports taps through callbacks. A confirmation dialog opens whenever the state holds a
 * selected member or confirmingAccept is set, and only onConfirm or onCancel lead out of it. While
 * loading or saving, no action can be triggered.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable
internal fun SuccessionPanel(controller: SuccessionController, campaign: Campaign) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest state.
    val s by controller.state.collectAsStateWithLifecycle()
    // Keyed on the campaign id, so it reopens only when the campaign changes, not on every
    // recomposition.
    LaunchedEffect(campaign.id) { controller.open(campaign) }
    // Clears controller state when the panel leaves composition or the controller instance
    // changes.
    DisposableEffect(controller) { onDispose { controller.clear() } }
    // Each callback is a bound controller method, so the empty defaults of SuccessionContent are
    // not used here.
    SuccessionContent(
        state = s,
        onReload = controller::reload,
        onChoose = controller::choose,
        onAccept = controller::prepareAccept,
        onMandate = controller::mandate,
        onConfirm = controller::confirm,
        onCancel = controller::cancel
    )
}

/**
 * Stateless: it reads nothing but its arguments, and the no-op defaults let it be drawn from a
 * state alone.
 */
@Composable
fun SuccessionContent(
    state: SuccessionState,
    onReload: () -> Unit = {},
    onChoose: (CampaignMember) -> Unit = {},
    onAccept: () -> Unit = {},
    onMandate: (Boolean) -> Unit = {},
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit = {}
) {
    // Either loading or saving counts as busy, and busy disables every action below.
    val busy = state.loading || state.saving
    BritenoPanel {
        Text("Spielleitung und Nachfolge", style = MaterialTheme.typography.titleLarge)
        Text("Private Originale, Inventare, alte Quest-Entwürfe und private DM-Notizen werden nicht übertragen.", color = muted)
        // The dormant notice depends only on the campaign and shows even when no offer is loaded.
        if (state.campaign?.status == "dormant") {
            Text("Kampagne ruht. Keine neuen DM-pflichtigen Spielaktionen. Eine bereits autorisierte Nachfolge kann ausdrücklich angenommen werden. Keine automatische Schließung.", color = ice)
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Any message in the state is shown here in the error colour.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Without an offer, none of the accept or naming controls appear, not even the member
        // list.
        state.offer?.let { offer ->
            if (offer.status == "pending") {
                // A pending offer with a null name shows the label with nothing after it.
                Text("Benannte Nachfolge: ${offer.name.orEmpty()}", color = ice)
                Text(if (offer.survives) "Fortbestandsmandat: auch nach Kontosperre, ausschließlich für diese Kampagne und diese Person." else "Kein Fortbestandsmandat nach Kontosperre.", color = muted)
            }
            // The accept button depends only on canAccept, not on the offer's status.
            if (offer.canAccept) {
                // Acceptance is also blocked while the state is uncertain, not just while busy.
                Button(onAccept, enabled = !busy && !state.uncertain) { Text("Spielleitung annehmen") }
            }
            // Naming is offered only to the DM of an active campaign with no pending offer, so a
            // dormant campaign cannot name anyone.
            if (state.campaign?.isDm() == true && state.campaign.status == "active" && offer.status != "pending") {
                Text("Aktives Mitglied ausdrücklich benennen:")
                // The empty hint is suppressed while loading, so it does not flash before members
                // arrive.
                if (state.members.isEmpty() && !busy) Text("Keine auswählbaren Mitglieder geladen.")
                // Each member becomes one full-width button that passes that member to onChoose.
                state.members.forEach { member ->
                    OutlinedButton(onClick = { onChoose(member) }, Modifier.fillMaxWidth(), enabled = !busy && !state.uncertain) {
                        Text(member.username)
                    }
                }
            }
        }
        // Reload stays enabled while the state is uncertain, unlike accepting and naming.
        TextButton(onReload, enabled = !busy) { Text("Aktualisieren") }
    }

    // One dialog serves both flows. When both flags are set, the accept wording wins.
    if (state.selected != null || state.confirmingAccept) {
        // A back press or a tap outside is ignored while busy, so the dialog stays open until
        // loading and saving end.
        AlertDialog(
            onDismissRequest = { if (!busy) onCancel() },
            title = { Text(if (state.confirmingAccept) "Spielleitung ausdrücklich übernehmen?" else "Nachfolge ausdrücklich benennen?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the campaign name, or an empty line when no campaign is set.
                    Text(state.campaign?.name.orEmpty())
                    // Shows the chosen member when naming, otherwise the offered name when
                    // accepting.
                    Text(state.selected?.username ?: state.offer?.name.orEmpty())
                    Text("Die Übertragung erfolgt erst nach Annahme. Nur Kampagnenrechte wechseln. Private Entwürfe und Notizen bleiben geschützt.")
                    // The mandate choice applies only to naming, never to acceptance.
                    state.selected?.let {
                        Row(verticalAlignment = Alignment.Top) {
                            // The checkbox shows state.mandate and only reports the new value,
                            // which appears once the caller updates the state.
                            Checkbox(state.mandate, onMandate, enabled = !busy)
                            Text("Diese konkrete Übergabe darf auch nach Sperrung meines Kontos fortbestehen. Keine privaten Notizen übertragen.", Modifier.weight(1f))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onConfirm, enabled = !busy) { Text("Bestätigen") } },
            dismissButton = { TextButton(onCancel, enabled = !busy) { Text("Abbrechen") } }
        )
    }
}
