package tech.briteno.solaryscharackters

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink

// Compact card for a single spell ability: its kind label, its key rule lines,
// and a button that toggles the full rule details.
@Composable
private fun CompactAbility50(ability: SpellAbility) {
    // Keyed by id and version, so the card falls back to collapsed when it shows another ability
    // or a new version of it, but stays open across recreation.
    var detailsExpanded by rememberSaveable(ability.id, ability.version) { mutableStateOf(false) }
    // Any unlisted kind is shown as a spell with its grade.
    Text(when (ability.kind) { "cantrip" -> "Zaubertrick"; "technique" -> "Technik"; "passive" -> "Passive Fähigkeit"; else -> "Zauber · Grad ${ability.grade}" }, color = ice)
    // Only these summary sections show here; the suffix match covers any section label ending in
    // that saving throw text. No rule display shows no lines.
    ability.ruleDisplay?.sections?.filter { it.label in setOf("Aktionskosten", "Ressourcenverbrauch", "Dein Zauberangriff") || it.label.endsWith("Rettungswurf des Gegenübers") }?.forEach {
        Text("${it.label}: ${it.text}", color = ink)
    }
    TextButton(onClick = { detailsExpanded = !detailsExpanded }, modifier = Modifier.testTag("ability-detail-${ability.id}")) {
        Text(if (detailsExpanded) "Regeldetails schließen" else "Regeldetails und Originaltext öffnen")
    }
    if (detailsExpanded) AbilityRuleInformation(ability)
}
