package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice

// Forwards edits of the raw Forge rules payload under its reserved key.
private fun payloadChanged(onChange: (String, String) -> Unit, value: String) { onChange("_forge_payload", value) }

@Composable private fun ColumnScope.draftSection(state: WorkshopState, payload: JSONObject, onChange: (String, String) -> Unit, enabled: Boolean) {
    Text("Privater Entwurf", style=MaterialTheme.typography.titleLarge)
    Text("Nur für dich sichtbar. Regelbausteine werden gespeichert, nicht automatisch berechnet.")
    Text("Ungespeicherte Eingaben bleiben nur während dieser Anmeldung erhalten. Bitte regelmäßig als privaten Entwurf speichern.")
    // Category gets its own picker, and the other keys get text fields. optString yields an empty
    // string for absent keys, so new drafts start blank. Each callback is remembered per onChange
    // and key so it stays stable across recompositions.
    listOf("name" to "Name (1–100 Zeichen)", "description" to "Beschreibung (bis 5000 Zeichen)", "category" to "Kategorie (bis 100 Zeichen)").forEach { (key,title)->
        if(key=="category") ItemCategory44(payload.optString(key), remember(onChange,key){{v:String->onChange(key,v)}}, enabled)
        else OutlinedTextField(payload.optString(key), remember(onChange,key){{v:String->onChange(key,v)}}, Modifier.fillMaxWidth(), enabled=enabled,label={Text(title)},minLines=if(key=="description") 3 else 1)
    }
    Text(if(state.dirty) "Nicht gespeicherte Änderungen" else "Unveränderter Entwurfsstand", color=ice)
}

@Composable private fun ColumnScope.componentCard(component: WorkshopComponent, onComponent: (WorkshopComponent) -> Unit, enabled: Boolean, keys: List<String>) {
    // Parsed again on every recomposition; a definition that is not valid JSON throws here and
    // fails the card.
    val definition = JSONObject(component.definition)
    Text("${component.label} · Revision ${component.revision}", style = MaterialTheme.typography.titleMedium)
    Text(workshopDefinition(definition))
    // One callback both adds and removes. The label only mirrors whether the key is already in
    // keys.
    OutlinedButton(onClick = remember(onComponent, component) { { onComponent(component) } }, enabled = enabled) { Text(if (keys.contains(component.key)) "Auswahl entfernen" else "Baustein auswählen") }
}

/**
 * Read-only view. It takes no change callback, so a published version cannot be edited here.
 */
@Composable private fun ColumnScope.publishedSection(state: WorkshopState) {
    Text("Veröffentlicht · Version ${state.item.version}", style = MaterialTheme.typography.titleLarge)
    Text(if (state.item.own) "Eigene Veröffentlichung" else "Fremde Veröffentlichung · schreibgeschützt")
    Text(workshopDescription(state.item.payload))
    Text("Diese Version ist unveränderlich. Kampagnenzulassung erfolgt separat durch den DM.")
}

@Composable private fun ColumnScope.previousVersionSection(old: WorkshopItem, state: WorkshopState) {
    Text("Vorheriger Stand · Version ${old.version}", style = MaterialTheme.typography.titleLarge)
    Text(workshopDescription(old.payload))
    // Compares the complete payloads, so any difference at all counts as changed.
    Text(if (old.payload == state.item.payload) "Inhalt unverändert." else "Der aktuelle Stand weicht vom vorherigen Stand ab. Beide vollständigen Stände sind hier zum Vergleich sichtbar.")
}

@Composable private fun ColumnScope.sectionText(text: String) { Text(text) }
