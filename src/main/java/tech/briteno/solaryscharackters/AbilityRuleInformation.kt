/*
 * Renders an ability's rule text for reading, while dice rolling happens outside the app. When the
 * ability has no rule display, only its description and a fixed note appear. Otherwise the
 * labelled sections, level upgrades marked reached or not, unset items, a collapsible computed
 * character basis, the notice and the source follow in that order. The only state is the basis
 * toggle, kept per ability id and version.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable internal fun AbilityRuleInformation(ability:SpellAbility){
    val d=ability.ruleDisplay
    // The early return stops everything below from running, so no toggle state is created for
    // abilities without a rule display.
    if(d==null){Text(ability.description);Text("Quelltext / historischer Stand. Keine aktuelle Charakterberechnung verfügbar.",color=muted);return}
    // Keying remember on id and version closes the toggle again whenever another ability or
    // version is shown.
    val id=ability.id; val version=ability.version; var bases by remember(id,version){mutableStateOf(false)}
    Column(verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
        Text("Regelanzeige · außerhalb der App würfeln",color=ice,style=MaterialTheme.typography.labelLarge)
        for(line in d.sections)Column(verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){Text(line.label,color=ice,style=MaterialTheme.typography.labelLarge);Text(line.text,color=ink)}
        // Unreached upgrades use the muted colour, and the heading is skipped when there are no
        // upgrades.
        if(d.upgrades.isNotEmpty()){Text("Level-Upgrades",color=ice,style=MaterialTheme.typography.titleMedium);for(upgrade in d.upgrades)Text("Level ${upgrade.level} · ${if(upgrade.reached)"erreicht" else "noch nicht erreicht"}\n${upgrade.text}",color=if(upgrade.reached)ink else muted)}
        for(s in d.missing)Text("Nicht festgelegt: $s",color=ice)
        TextButton(onClick={bases=!bases}){Text(if(bases)"Charakterbasis schließen" else "Berechnete Charakterbasis anzeigen")}
        // basisNotice appears only together with the opened basis lines.
        if(bases){for(line in d.bases)Text("${line.label}: ${line.text}",color=ink);Text(d.basisNotice,color=ice)}
        // A source made up only of separators and "Zeile" counts as unset
        Text(d.notice,color=muted,style=MaterialTheme.typography.bodySmall);Text(if(d.source.replace(" · ","").replace("Zeile","").isBlank())"Quelle: Nicht festgelegt" else "Quelle: ${d.source}",color=muted,style=MaterialTheme.typography.bodySmall)
    }
}
