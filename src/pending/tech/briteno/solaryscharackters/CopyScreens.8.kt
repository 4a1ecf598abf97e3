package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable
fun RowScope.tabLabel(i: Int, label: String, tab: MutableIntState) {
    Text(text = if (tab.intValue == i) "• $label" else label)
}

fun invokeCraft(onCraft: (CampaignCopy) -> Unit, c: CampaignCopy) = onCraft(c)

fun invokeSpellbook(onSpellbook: (CampaignCopy) -> Unit, c: CampaignCopy) =
    onSpellbook(c)

@Composable
fun ColumnScope.trainingPanel(c: CampaignCopy) {
    // The change callback does nothing here.
    Training44(CharacterDraft(c.id, c.fields), remember { { _, _ -> } }, false)
}

@Composable
fun ColumnScope.editorField(f: EditorField, c: CampaignCopy) {
    if (f.key == "training")
        Training44(
            CharacterDraft(c.id, c.fields),
            remember { { _, _ -> } },
            false
        )
    else {
        Text(f.label, color = muted)
        // A missing or blank field is shown as "–".
        Text(
            c.fields[f.key].orEmpty()
                .ifBlank { "–" })
    }
}

@Composable
fun ColumnScope.itemDetails(
    image: @Composable (String?) -> Unit,
    item: CopyItem
) {
    image(item.definitionSnapshot)
    Text("${item.name} · ${item.quantity}")
    Text(item.description)
    Text("${item.category} · ${item.condition}")
    // The snapshot must be JSON text with a "payload" object. Otherwise JSONObject throws while
    // composing, since nothing catches the exception here.
    item.definitionSnapshot?.let { snapshot ->
        Text(workshopDescription(JSONObject(snapshot).getJSONObject("payload").toString()))
    }
}

@Composable
fun ColumnScope.equipmentSlots(c: CampaignCopy) =
    equipmentSlotIds.forEachIndexed { i, s ->
        Text(
            "${equipmentSlotLabels[i]}: ${c.inventory.firstOrNull { it.slot == s }?.name ?: "Frei"}"
        )
    }

@Composable
fun ColumnScope.proposalDetails(
    p: CopyProposal,
    c: CampaignCopy,
    enabled: Boolean,
    decision: MutableState<Pair<CopyProposal, Boolean>?>,
    reason: MutableState<String>
) {
    Text(
        when (p.status) {
            "pending" -> "Ausstehend"
            "approved" -> "Genehmigt"
            else -> "Abgelehnt"
        },
        style =
            MaterialTheme.typography.titleLarge
    )
    Text("Basisversion ${p.version} · ${p.created}")
    Text("Antragsteller: ${p.author}")
    Text(p.reason)
    Text(copyChangeText(p.changes))
    p.decisionReason?.let { Text("DM-Begründung: $it") }
    if (c.status == "deceased" && p.status == "pending")
        Text("Historischer Antrag – nach endgültigem Tod nicht mehr entscheidbar.")
    // Decision buttons appear only for pending proposals on a living, editable copy. A deceased
    // copy shows the note above and no buttons.
    if (c.status == "living" && c.canEdit && p.status == "pending") {
        if (!p.canApprove) Text(
            "Dieser Antrag ist nicht mehr genehmigungsfähig. Neuer Antrag erforderlich."
        )
        // Approval also needs canApprove, but decline stays available. Choosing approve clears any
        // reason typed earlier.
        Button(
            { decision.value = p to true;reason.value = "" },
            enabled = enabled && p.canApprove,
            content = approveLabel
        )
        OutlinedButton(
            { declineProposal(p, decision, reason) }, enabled = enabled,
            content = declineLabel
        )
    }
}
