/*
 * Holds the German label tables for item types, subtypes, affixes, damage types and attributes,
 * and a five-step Compose editor for a JSON item draft. The editor never changes its input. Each
 * callback parses a fresh copy of the payload, changes one key and passes the whole new string to
 * onPayload, so the caller owns the draft and must pass it back for the screen to change.
 * forgeChangeType and the confirm dialog handle the category switch, which clears data.
 * forgePreview adds component definitions and a derived profile to the refs, and forgeDescription
 * renders a payload, raw or enriched, as plain text.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Insertion order is the order of the menu.
 */
val forgeTypes = linkedMapOf(
    "weapon" to "Waffe",
    "armor" to "Rüstung",
    "shield" to "Schild",
    "jewelry" to "Schmuck",
    "consumable" to "Verbrauchsgegenstand",
    "utility" to "Gebrauchsgegenstand",
    "tool" to "Werkzeug",
    "material" to "Material",
    "other" to "Sonstiges"
)
/**
 * Keys match forgeTypes. A subtype missing from forgeLabels is shown by its raw id.
 */
val forgeSubtypes = mapOf(
    "weapon" to listOf("one_handed", "two_handed", "ranged", "other"),
    "armor" to listOf("light", "medium", "heavy"),
    "shield" to listOf("small", "large"),
    "jewelry" to listOf("ring", "necklace", "amulet", "bracelet", "other"),
    "consumable" to listOf("potion", "ration", "other"),
    "utility" to listOf("container", "light", "other"),
    "tool" to listOf("craft", "instrument", "game", "other"),
    "material" to listOf("raw", "processed", "other"),
    "other" to listOf("other")
)
/**
 * One flat map serves every subtype list, so shared ids such as "other" get the same label under
 * every type. The clash on "light" is handled in forgeSubtypeLabel. Every id in forgeSubtypes has
 * an entry here.
 */
val forgeLabels = mapOf(
    "one_handed" to "Einhandwaffe",
    "two_handed" to "Zweihandwaffe",
    "ranged" to "Fernkampfwaffe",
    "other" to "Sonstiges",
    "light" to "Leicht",
    "medium" to "Mittel",
    "heavy" to "Schwer",
    "small" to "Klein",
    "large" to "Groß",
    "ring" to "Ring",
    "necklace" to "Halskette",
    "amulet" to "Amulett",
    "bracelet" to "Armband",
    "potion" to "Trank",
    "ration" to "Ration",
    "container" to "Behälter",
    "craft" to "Handwerk",
    "instrument" to "Instrument",
    "game" to "Spiel",
    "raw" to "Rohmaterial",
    "processed" to "Verarbeitet"
)
// "light" is shared with armor, so a utility item names it as a light source.
fun forgeSubtypeLabel(p: JSONObject, subtype: String): String? =
    if (subtype == "light" && p.optString("item_type") == "utility") "Lichtquelle" else forgeLabels[subtype]
/**
 * Keys are the affix kinds stored in the draft, and the insertion order is the order of the "Affix
 * hinzufügen" menu. An unknown kind is shown raw in the editor and in forgeDescription, and as
 * "Regelbaustein" in the equipment preview.
 */
val forgeAffixes = linkedMapOf(
    "hit_bonus" to "Trefferbonus",
    "damage_bonus" to "Zusätzlicher Schaden",
    "damage_dice" to "Zusätzliche Schadenswürfel",
    "armor_bonus" to "RK-Bonus",
    "resistance" to "Resistenz",
    "attribute_bonus" to "Attributsbonus",
    "save_bonus" to "Rettungswurfbonus",
    "condition" to "Zustand",
    "conditional" to "Bedingter Effekt",
    "usage_limit" to "Begrenzte Nutzungen",
    "spell_attack_bonus" to "Zauberangriffsbonus",
    "spell_dc_bonus" to "Zauber-SG-Bonus"
)
/**
 * Keys are the capitalized ids stored in effect_type and damage_type. Lookups match exactly, so
 * "fire" would not find "Feuer".
 */
val forgeDamage = linkedMapOf(
    "Bludgeoning" to "Wucht",
    "Piercing" to "Stich",
    "Slashing" to "Hieb",
    "Acid" to "Säure",
    "Cold" to "Kälte",
    "Fire" to "Feuer",
    "Force" to "Energie",
    "Lightning" to "Blitz",
    "Necrotic" to "Nekrotisch",
    "Poison" to "Gift",
    "Psychic" to "Psychisch",
    "Radiant" to "Strahlend",
    "Thunder" to "Schall"
)
/**
 * These ids go into effect_type for attribute_bonus and save_bonus. None of them is also a damage
 * key, so forgeDescription can try forgeDamage first and fall back to this map.
 */
val forgeAttributes = linkedMapOf(
    "strength" to "Stärke",
    "dexterity" to "Geschicklichkeit",
    "constitution" to "Konstitution",
    "intelligence" to "Intelligenz",
    "wisdom" to "Weisheit",
    "charisma" to "Charisma"
)

/**
 * A new draft starts at schema_version 3 with empty lists and lore.
 */
fun forgeEmpty(): String = JSONObject().put("schema_version", 3).put("name", "").put("description", "")
    .put("category", "").put("item_type", "").put("subtype", "").put("components", JSONArray())
    .put("affixes", JSONArray()).put("materials", JSONArray()).put("lore", JSONObject()).toString()

/**
 * Works on a copy, so p is untouched. Subtype, components and materials depend on the type and are
 * cleared. Affixes, lore and usage are kept. If type is not a key of forgeTypes, the null label
 * removes "category" instead of storing it.
 */
fun forgeChangeType(p: JSONObject, type: String) = JSONObject(p.toString()).apply {
    put("item_type", type)
    put("subtype", "")
    put("category", forgeTypes[type])
    put("components", JSONArray())
    put("materials", JSONArray())
}

/**
 * The open flag is local to each menu. An item click closes the menu and then passes the option
 * key, not its label, to change. Dismissing only closes the menu.
 */
@Composable
fun ForgeChoice(label: String, value: String, options: Map<String, String>, enabled: Boolean, change: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton({ expanded = true }, Modifier.fillMaxWidth(), enabled = enabled) {
            // A value not among the options, including "", shows "Bitte wählen".
            Text("$label: ${options[value] ?: "Bitte wählen"}")
        }
        // Sitting in the same Box, the menu opens at the button's top-left corner.
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { (id, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { expanded = false; change(id) }) }
        }
    }
}

/**
 * The field is fully controlled: it shows value and passes each keystroke to change. If the caller
 * does not feed a new value back, the text stays as it was. numeric only picks the keyboard. Input
 * is filtered by the update helpers, not here.
 */
@Composable
fun ForgeField(label: String, value: String, enabled: Boolean, numeric: Boolean = false, change: (String) -> Unit) {
    OutlinedTextField(value, change, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text))
}

/**
 * Every edit emits a full new payload and leaves p untouched.
 */
private fun emit(p: JSONObject, onPayload: (String) -> Unit, k: String, v: String) {
    // Going through toString gives a deep copy, so nested objects of p are never shared with the
    // emitted payload.
    onPayload(JSONObject(p.toString()).put(k, v).toString())
}
// A capacity that is not a whole number is ignored.
private fun emitUsage(usage: JSONObject, p: JSONObject, onPayload: (String) -> Unit, k: String, v: String) {
    // The usage object is copied in the same way, so the one read by the editor is not changed.
    val updated = JSONObject(usage.toString())
    // An empty field does not parse either, so the stored capacity cannot be cleared from here.
    if (k == "capacity") updated.put(k, v.toIntOrNull() ?: return) else updated.put(k, v)
    // The whole usage object is replaced, and its other keys come along from the copy.
    onPayload(JSONObject(p.toString()).put("usage", updated).toString())
}

/**
 * The whole array is copied and only row i is edited, so i must be a valid index in affixes.
 * Example with numeric true: "12" stores 12L, "1.5" emits nothing, and "" removes the key.
 */
private fun updateAffix(affixes: JSONArray, i: Int, p: JSONObject, onPayload: (String) -> Unit, k: String, value: String, numeric: Boolean = false) {
    val rows = JSONArray(affixes.toString()); val row = rows.getJSONObject(i)
    // A blank value removes the key. Numeric input that is not a whole number drops the edit, and
    // nothing is emitted. Numbers are stored as Long.
    if (value.isBlank()) row.remove(k) else if (numeric) row.put(k, value.toLongOrNull() ?: return) else row.put(k, value)
    onPayload(JSONObject(p.toString()).put("affixes", rows).toString())
}
// Replaces the row of this material and moves it to the end of the list.
private fun updateMaterial(materials: JSONArray, id: String, current: JSONObject, definition: JSONObject, p: JSONObject, onPayload: (String) -> Unit, k: String, value: String) {
    // The list is rebuilt rather than edited in place, so materials itself stays untouched.
    val rows = JSONArray()
    // Rows of other materials are kept in their order. getString throws if any row lacks
    // material_id.
    for (i in 0 until materials.length()) if (materials.getJSONObject(i).getString("material_id") != id) rows.put(materials.get(i))
    val updated = JSONObject(current.toString())
    if (k == "amount") {
        // Amount and unit are set or removed together. The unit always comes from the definition's
        // processed_unit. A non-integer amount returns before onPayload, so nothing changes.
        if (value.isBlank()) { updated.remove(k); updated.remove("unit") } else { updated.put(k, value.toIntOrNull() ?: return)
            updated.put("unit", definition.getString("processed_unit")) }
    } else updated.put(k, value)
    // If current was the fallback row built by the caller, this adds the material's first stored
    // row.
    rows.put(updated)
    onPayload(JSONObject(p.toString()).put("materials", rows).toString())
}

/**
 * The payload string is the only source of item data, and it is parsed again on every composition.
 * Step selects one of five tabs. onComponent is called with a component to toggle its reference,
 * and onParameter is only handed on to StandardProfiles.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ForgeEditor(
    payload: String,
    components: List<WorkshopComponent>,
    enabled: Boolean,
    onPayload: (String) -> Unit,
    onComponent: (WorkshopComponent) -> Unit,
    onParameter: (String, String, String) -> Unit
) {
    // A payload that is not a JSON object throws here, during composition.
    val p = JSONObject(payload)
    // The tab survives recreation. The pending type change does not.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // While pendingType is non-null, the confirm dialog below is shown.
    var pendingType by remember { mutableStateOf<String?>(null) }
    FlowRow {
        // A tab's index is its step value, and every step past 3 shows the preview.
        listOf("Grunddaten", "Grundprofil", "Affixe", "Material & Lore", "Vorschau").forEachIndexed { i, name ->
            TextButton(onClick = { step = i }) { Text(if (i == step) "• $name" else name) }
        }
    }
    // This note is shown above every tab.
    Text("Passive Vorschauen nur nach ausdrücklicher Auswahl. Konkurrierende Quellen bleiben manuell zu klären. Basiswerte bleiben unverändert; technische Grenzen sind keine Balancingregeln.")
    when (step) {
        0 -> BritenoPanel {
            // Name and description emit a new payload on every keystroke.
            ForgeField("Name", p.optString("name"), enabled) { emit(p, onPayload, "name", it) }
            ForgeField("Beschreibung", p.optString("description"), enabled) { emit(p, onPayload, "description", it) }
            // Picking the current type does nothing. Any other type waits for the confirm dialog,
            // because the change clears dependent data.
            ForgeChoice("Kategorie", p.optString("item_type"), forgeTypes, enabled) { if (it != p.optString("item_type")) pendingType = it }
            // The options follow the current item_type, so an unset type gives an empty menu.
            ForgeChoice("Unterkategorie", p.optString("subtype"), forgeSubtypes[p.optString("item_type")].orEmpty().associateWith {
                forgeSubtypeLabel(p, it) ?: it
            }, enabled) { emit(p, onPayload, "subtype", it) }
            // The empty key comes first, so "Nicht festgelegt" heads the menu. Picking it removes
            // preferred_slot instead of storing "". Ids and labels are paired by position, and zip
            // stops at the shorter list.
            ForgeChoice("Vorgesehener Ausrüstungsslot", p.optString("preferred_slot"),
                mapOf("" to "Nicht festgelegt") + equipmentSlotIds.zip(equipmentSlotLabels).toMap(), enabled) { value ->
                onPayload(JSONObject(p.toString()).apply { if (value.isEmpty()) remove("preferred_slot") else put("preferred_slot", value) }.toString())
            }
            Text("Slotangabe ist eine Beschreibung; keine automatische Ausrüstung oder Eignungsregel.")
            // Usage stays in the payload when the type moves away from consumable. It is only
            // hidden here, and forgeDescription still prints it.
            if (p.optString("item_type") == "consumable") {
                val usage = p.optJSONObject("usage")
                // New usage starts with capacity 1 and no refill.
                if (usage == null) OutlinedButton({ onPayload(JSONObject(p.toString()).put("usage", JSONObject()
                    .put("capacity", 1).put("unit", "").put("refill", "no").put("rule", "")).toString()) }, enabled = enabled) {
                    Text("Verbrauchsnutzung hinzufügen")
                } else {
                    // optString shows a stored capacity of 1 as "1".
                    ForgeField("Kapazität (nur Beschreibung)", usage.optString("capacity"), enabled, true) { emitUsage(usage, p, onPayload, "capacity", it) }
                    ForgeField("Einheit, z. B. Anwendungen", usage.optString("unit"), enabled) { emitUsage(usage, p, onPayload, "unit", it) }
                    ForgeChoice("Wiederauffüllung", usage.optString("refill"), mapOf("no" to "Keine", "manual_rule" to "Nach dokumentierter Regel"), enabled) {
                        emitUsage(usage, p, onPayload, "refill", it)
                    }
                    ForgeField("Nutzungsregel / Bedingungen", usage.optString("rule"), enabled) { emitUsage(usage, p, onPayload, "rule", it) }
                    Text("Keine automatische Nutzung, Heilung oder Mengenbuchung. Instanzbezogener Verbrauch ist noch nicht freigegeben.")
                    // Removing usage hides the fields and brings back the add button.
                    TextButton({ onPayload(JSONObject(p.toString()).apply { remove("usage") }.toString()) }, enabled = enabled) { Text("Verbrauchsnutzung entfernen") }
                }
            }
        }
        1 -> {
            // Each component's definition string is parsed, and its nested "definition" object
            // goes to profileMatches together with the draft's type and subtype. A component
            // without that nested object throws.
            val candidates = components.filter { it.kind == "standard_equipment" &&
                profileMatches(JSONObject(it.definition).getJSONObject("definition"), p.optString("item_type"), p.optString("subtype")) }
            Text("Grundprofil optional. Gespeicherte Quellenwerte bleiben erhalten; Änderungen sind eigene Itemwerte.")
            // This notice only adds text. StandardProfiles below is still shown, with the empty
            // list.
            if (candidates.isEmpty()) Text("Für diese Unterkategorie ist kein passendes Grundprofil hinterlegt. Eigene strukturierte Werte und Regelanzeigen bleiben möglich.")
            // The key resets StandardProfiles's state whenever type or subtype changes.
            key(p.optString("item_type"), p.optString("subtype")) {
                StandardProfiles(candidates, p, enabled, onComponent, onParameter)
            }
        }
        2 -> {
            // Payloads without an affixes array are treated as having none.
            val affixes = p.optJSONArray("affixes") ?: JSONArray()
            // An empty value never matches an option, so the button always reads "Bitte wählen". A
            // new affix starts at revision 2 with a manual rule. Adding one raises schema_version
            // from 3 to 4, and removing does not lower it.
            ForgeChoice("Affix hinzufügen", "", forgeAffixes, enabled) { kind ->
                val updated = JSONArray(affixes.toString()); updated.put(JSONObject().put("kind", kind).put("revision", 2).put("application", "manual_rule"))
                onPayload(JSONObject(p.toString()).put("affixes", updated).put("schema_version", 4).toString())
            }
            // Each row's callbacks capture i and this affixes array. After any edit, the rows are
            // rebuilt from the new payload.
            for (i in 0 until affixes.length()) {
                val affix = affixes.getJSONObject(i); val kind = affix.getString("kind")
                BritenoPanel {
                    // The visible numbering starts at 1, while i starts at 0. A missing revision
                    // shows as 0.
                    Text("${i + 1}. ${forgeAffixes[kind] ?: kind} · Revision ${affix.optInt("revision")}", style = MaterialTheme.typography.titleMedium)
                    // Only revision 2 affixes get the application choice. Condition, conditional
                    // and usage_limit kinds never do.
                    if (affix.optInt("revision") == 2 && kind !in setOf("condition", "conditional", "usage_limit")) {
                        // An affix without application is shown as manual_rule, but nothing is
                        // stored until a choice is made.
                        ForgeChoice("Regelanwendung", affix.optString("application", "manual_rule"), mapOf(
                            "manual_rule" to "Manuell",
                            "equipped_unconditional" to "Passive Vorschau beim Ausrüsten"
                        ), enabled) { updateAffix(affixes, i, p, onPayload, "application", it) }
                        Text("Passive Vorschau nur ohne weitere Bedingungen; Waffenboni ausschließlich an der ausgerüsteten Waffe. Keine automatische TP- oder Ressourcenänderung.")
                    }
                    // The range in the label is text only. updateAffix stores any whole number
                    // that fits a Long.
                    if (kind in setOf("hit_bonus", "damage_bonus", "armor_bonus", "attribute_bonus", "save_bonus", "usage_limit", "spell_attack_bonus", "spell_dc_bonus")) {
                        // isNull is true for a missing key and for JSON null, so both show as an
                        // empty field.
                        ForgeField("Wert (technisch: ±1.000.000)", if (affix.isNull("value")) "" else affix.optString("value"), enabled, true) { updateAffix(affixes, i, p, onPayload, "value", it, true) }
                    }
                    if (kind == "damage_dice") {
                        // As with value, "1–100" is only in the label, and the stored count is not
                        // checked.
                        ForgeField("Würfelanzahl (1–100)", if (affix.isNull("dice_count")) "" else affix.optString("dice_count"), enabled, true) { updateAffix(affixes, i, p, onPayload, "dice_count", it, true) }
                        // Keys are the sizes as text, for example "8". The choice is stored as a
                        // number, and optString reads it back as the same text.
                        ForgeChoice("Würfelgröße", affix.optString("die_size"), listOf(4, 6, 8, 10, 12, 20).associateBy({ it.toString() }, { "W$it" }), enabled) { updateAffix(affixes, i, p, onPayload, "die_size", it, true) }
                    }
                    // The kinds here, the attribute kinds and the condition kinds do not overlap.
                    // So effect_type holds only one meaning per affix.
                    if (kind in setOf("damage_dice", "resistance")) ForgeChoice("Schadensart", affix.optString("effect_type"), forgeDamage, enabled) { updateAffix(affixes, i, p, onPayload, "effect_type", it) }
                    if (kind in setOf("attribute_bonus", "save_bonus")) ForgeChoice("Attribut", affix.optString("effect_type"), forgeAttributes, enabled) { updateAffix(affixes, i, p, onPayload, "effect_type", it) }
                    if (kind in setOf("condition", "conditional")) {
                        // The condition kinds store free text in effect_type instead of an id from
                        // a map.
                        ForgeField("Zustand / Effekt", affix.optString("effect_type"), enabled) { updateAffix(affixes, i, p, onPayload, "effect_type", it) }
                        ForgeChoice("Auflösung", affix.optString("resolution"), mapOf("manual_dm" to "Ausdrückliche manuelle DM-Entscheidung", "specified" to "Rettungswurfformel dokumentiert"), enabled) { updateAffix(affixes, i, p, onPayload, "resolution", it) }
                        // Switching resolution back to manual_dm leaves any saved save_formula in
                        // place.
                        if (affix.optString("resolution") == "specified") ForgeField("Rettungswurfformel und SG", affix.optString("save_formula"), enabled) { updateAffix(affixes, i, p, onPayload, "save_formula", it) }
                    }
                    // Only usage_limit gets unit and limit. Both are stored as plain text.
                    if (kind == "usage_limit") { ForgeField("Einheit der Nutzung", affix.optString("unit"), enabled) { updateAffix(affixes, i, p, onPayload, "unit", it) }
                        ForgeField("Begrenzung / Regeneration", affix.optString("limit"), enabled) { updateAffix(affixes, i, p, onPayload, "limit", it) } }
                    // Trigger, duration and conditions appear for every kind. The label marks them
                    // as required, and clearing a field removes its key.
                    ForgeField("Auslöser (erforderlich)", affix.optString("trigger"), enabled) { updateAffix(affixes, i, p, onPayload, "trigger", it) }
                    ForgeField("Dauer / Geltung (erforderlich)", affix.optString("duration"), enabled) { updateAffix(affixes, i, p, onPayload, "duration", it) }
                    ForgeField("Weitere Bedingungen", affix.optString("conditions"), enabled) { updateAffix(affixes, i, p, onPayload, "conditions", it) }
                    Text("Quelle: eigene Itemgestaltung. Keine automatische Wirkung.")
                    // Builds a new array without index i. The other affixes keep their order.
                    OutlinedButton({ val updated = JSONArray(); for (j in 0 until affixes.length()) if (j != i) updated.put(affixes.get(j))
                        onPayload(JSONObject(p.toString()).put("affixes", updated).toString()) }, enabled = enabled) { Text("Entfernen") }
                }
            }
        }
        3 -> {
            // Each lore edit copies this object and sets one key. Blank text is stored as "" and
            // not removed.
            val lore = p.optJSONObject("lore") ?: JSONObject()
            BritenoPanel {
                listOf("appearance" to "Aussehen", "history" to "Geschichte", "origin" to "Herkunft", "features" to "Besonderheiten", "maker" to "Hersteller / Autorenangabe").forEach { (k, label) ->
                    ForgeField(label, lore.optString(k), enabled) { onPayload(JSONObject(p.toString()).put("lore", JSONObject(lore.toString()).put(k, it)).toString()) }
                }
                // A stored copper value of 250 reads back as "250" through optString.
                ForgeField("Manuell geschätzter Wert in Kupfer", p.optJSONObject("value")?.optString("copper").orEmpty(), enabled, true) {
                    // A blank field removes "value". Non-numeric input still emits, but with an
                    // unchanged copy.
                    onPayload(JSONObject(p.toString()).also { v -> if (it.isBlank()) v.remove("value") else it.toLongOrNull()?.let { c -> v.put("value", JSONObject().put("copper", c).put("basis", "manual_estimate")) } }.toString())
                }
                Text("Materialmengen sind Beschreibungen, keine automatische Handwerksbuchung.")
            }
            val refs = p.optJSONArray("components") ?: JSONArray()
            // Every ref must have component_id, or getString throws and the tab fails.
            val selected = (0 until refs.length()).map { refs.getJSONObject(it).getString("component_id") }
            // Only referenced materials are listed, in the order of components rather than of
            // refs.
            components.filter { it.kind == "material_reference" && selected.contains(it.id) }.forEach { component ->
                val definition = JSONObject(component.definition).getJSONObject("definition"); val materialId = definition.getString("material_id")
                // If the material has no stored row yet, a fresh row with an empty part is used.
                // It is only written to the payload by the first edit.
                val array = p.optJSONArray("materials") ?: JSONArray(); val current = (0 until array.length()).map { array.getJSONObject(it) }
                    .firstOrNull { it.getString("material_id") == materialId } ?: JSONObject().put("material_id", materialId).put("part", "")
                BritenoPanel { Text(definition.getString("label"))
                    ForgeField("Verwendung, z. B. Klinge", current.optString("part"), enabled) { updateMaterial(array, materialId, current, definition, p, onPayload, "part", it) }
                    // Amount edits go through updateMaterial, which also sets the unit from the
                    // definition.
                    ForgeField("Optionale Menge in ${definition.getString("processed_unit")}", if (current.isNull("amount")) "" else current.optString("amount"), enabled, true) {
                        updateMaterial(array, materialId, current, definition, p, onPayload, "amount", it)
                    } }
            }
            Text("Itembild im Bereich unterhalb des Editors auswählen und geschützt speichern.")
            // The search text is saved with the tab and survives recreation.
            var materialSearch by rememberSaveable { mutableStateOf("") }
            // The page size resets to 8 whenever the search text changes. Unlike the search text,
            // it is not kept across recreation.
            var materialCount by remember(materialSearch) { mutableIntStateOf(8) }
            ForgeField("Material suchen", materialSearch, enabled) { materialSearch = it }
            // An empty search matches every label.
            val materialResults = components.filter { it.kind == "material_reference" &&
                JSONObject(it.definition).getJSONObject("definition").getString("label").contains(materialSearch, ignoreCase = true) }
            // Only the first materialCount results are listed.
            materialResults.take(materialCount).forEach { component ->
                BritenoPanel { Text(workshopDefinition(JSONObject(component.definition)))
                    // The same callback serves adding and removing. The label only mirrors the
                    // current selection.
                    OutlinedButton({ onComponent(component) }, enabled = enabled) { Text(if (selected.contains(component.id)) "Materialreferenz entfernen" else "Materialreferenz hinzufügen") } }
            }
            // This button has no enabled flag and works while editing is off, because it only
            // changes local paging.
            if (materialResults.size > materialCount) OutlinedButton({ materialCount += 8 }) {
                // With 20 results and 8 shown, this reads 12.
                Text("Weitere Materialien (${materialResults.size - materialCount})")
            }
        }
        else -> BritenoPanel {
            // Step 4 and any higher step show this preview panel.
            Text("Vollständige Vorschau", style = MaterialTheme.typography.titleLarge)
            // The preview works on the raw payload string, not on p.
            Text(workshopDescription(forgePreview(payload, components)))
            // The notice says incomplete drafts may be saved. Nothing in this tab blocks saving.
            Text("Vor Fertigstellung und Veröffentlichung prüft der Server alle Pflichtparameter. Ein gespeicherter Entwurf darf unvollständig sein.")
        }
    }
    // Confirming applies the type change. Dismissing keeps the old type and all its data.
    pendingType?.let { type ->
        AlertDialog({ pendingType = null }, confirmButton = {
            TextButton({ onPayload(forgeChangeType(p, type).toString()); pendingType = null }) { Text("Kategorie ändern und Auswahl löschen") }
        }, dismissButton = { TextButton({ pendingType = null }) { Text("Abbrechen") } },
            title = { Text("Wirklich ändern?") }, text = { Text("Alle bestätigten Grundprofile und abhängigen Eigenschaften werden gelöscht.") })
    }
}

/**
 * Renders a payload as German text. The first line holds type and subtype, followed by each
 * affix's non-blank fields, then lore, value, materials, usage and slot, and a closing note.
 * Material labels appear only on output from forgePreview.
 */
fun forgeDescription(p: JSONObject): String {
    val text = StringBuilder()
    // An unknown or empty type or subtype prints the "nicht festgelegt" text in its place.
    text.appendLine("${forgeTypes[p.optString("item_type")] ?: "Kategorie nicht festgelegt"} · ${forgeSubtypeLabel(p, p.optString("subtype")) ?: "Unterkategorie nicht festgelegt"}")
    val affixes = p.optJSONArray("affixes") ?: JSONArray()
    for (i in 0 until affixes.length()) {
        val affix = affixes.getJSONObject(i)
        // A kind not in forgeAffixes is printed raw.
        val label = forgeAffixes[affix.optString("kind")] ?: affix.optString("kind")
        text.appendLine(label)
        // Fields print in this fixed order, whatever the key order in the JSON.
        listOf("application" to "Regelanwendung", "value" to "Wert", "dice_count" to "Würfelanzahl", "die_size" to "Würfelgröße", "effect_type" to "Effekt",
            "trigger" to "Auslöser", "duration" to "Dauer", "conditions" to "Bedingungen", "resolution" to "Auflösung", "save_formula" to "Rettungswurf", "unit" to "Einheit", "limit" to "Begrenzung").forEach { (k, label) ->
            if (!affix.isNull(k) && affix.optString(k).isNotBlank()) {
                // Any application other than equipped_unconditional reads "Manuell". Any
                // resolution other than manual_dm reads "Dokumentierte Formel".
                val shown = when (k) {
                    "application" -> if (affix.optString(k) == "equipped_unconditional") "Passive Ausrüstungsvorschau" else "Manuell"
                    "resolution" -> if (affix.optString(k) == "manual_dm") "Manuelle DM-Entscheidung" else "Dokumentierte Formel"
                    "effect_type" -> forgeDamage[affix.optString(k)] ?: forgeAttributes[affix.optString(k)] ?: affix.optString(k)
                    else -> affix.optString(k)
                }
                text.appendLine("$label: $shown")
            }
        }
    }
    // Here "maker" is labelled "Hersteller", shorter than the label in the editor. Blank lore
    // entries are left out.
    p.optJSONObject("lore")?.let { lore -> listOf("appearance" to "Aussehen", "history" to "Geschichte", "origin" to "Herkunft", "features" to "Besonderheiten", "maker" to "Hersteller").forEach { (k, label) ->
        if (lore.optString(k).isNotBlank()) text.appendLine("$label: ${lore.optString(k)}") } }
    // A value object without copper prints 0.
    p.optJSONObject("value")?.let { text.appendLine("Geschätzter Wert: ${it.optLong("copper")} Kupfer") }
    p.optJSONArray("materials")?.let { materials ->
        val refs = p.optJSONArray("components") ?: JSONArray()
        for (i in 0 until materials.length()) {
            val material = materials.getJSONObject(i)
            // A material row without material_id throws.
            val id = material.getString("material_id")
            // Labels exist only in refs that forgePreview has filled with the component's
            // "definition", whose own "definition" holds the material. On a raw payload no ref has
            // one, so the material_id is printed instead.
            val label = (0 until refs.length()).mapNotNull { refs.getJSONObject(it).optJSONObject("definition")?.optJSONObject("definition") }
                .firstOrNull { it.optString("material_id") == id }?.optString("label") ?: id
            text.appendLine("Material: $label · ${material.optString("part")}")
            // optLong reads the amount. Input the editor refused never reaches the payload.
            if (!material.isNull("amount")) text.appendLine("Menge: ${material.optLong("amount")} ${material.optString("unit")}")
        }
    }
    // A missing capacity prints 0.
    p.optJSONObject("usage")?.let { usage ->
        text.appendLine("Nutzungen je Gegenstand: ${usage.optLong("capacity")} ${usage.optString("unit")}")
        // Any refill value other than "no", including a missing one, reads as the documented rule.
        text.appendLine("Wiederauffüllung: ${if (usage.optString("refill") == "no") "Keine" else "Nach dokumentierter Regel"}")
        text.appendLine("Nutzungsregel: ${usage.optString("rule")}")
        text.appendLine("Keine automatische Verwendung oder Verbrauchsbuchung.")
    }
    // Slot ids not in equipmentSlotIds are left out.
    p.optString("preferred_slot").takeIf { it in equipmentSlotIds }?.let {
        // The membership check above guarantees that indexOf finds the slot. The label is taken
        // from the same position.
        text.appendLine("Vorgesehener Slot: ${equipmentSlotLabels[equipmentSlotIds.indexOf(it)]}")
    }
    text.appendLine("Basiswerte bleiben unverändert; keine automatische Charakterwertänderung. Nur ausdrücklich markierte passive Bausteine nehmen an der Ausrüstungsvorschau teil; sonst manuelle Regelanwendung.")
    return text.toString()
}

/**
 * Returns the payload with each ref enriched. A ref that matches a component by id and revision
 * gets its parsed definition. For standard_equipment, it also gets effective_profile, a copy of
 * the nested definition with parameters applied. A payload that is not a JSON object throws.
 */
fun forgePreview(payload: String, components: List<WorkshopComponent>): String {
    val p = JSONObject(payload)
    // With no "components" array there is nothing to add, and the input is returned as it is.
    val refs = p.optJSONArray("components") ?: return payload
    for (i in 0 until refs.length()) {
        val ref = refs.getJSONObject(i)
        // A ref only matches if both id and revision are equal. A ref whose revision is not in the
        // list stays without "definition" and profile.
        val component = components.firstOrNull { it.id == ref.optString("component_id") && it.revision == ref.optInt("revision") } ?: continue
        // This changes the ref inside p, a fresh parse, so the caller's payload string is
        // untouched.
        ref.put("definition", JSONObject(component.definition))
        if (component.kind == "standard_equipment") {
            // The profile is copied through toString, so the overrides below never touch the
            // definition stored on the ref.
            val profile = JSONObject(JSONObject(component.definition).getJSONObject("definition").toString())
            // Refs without parameters keep the profile's own values.
            val parameters = ref.optJSONObject("parameters") ?: JSONObject()
            // Dice and damage-type overrides only apply if the profile already has a damage
            // object.
            profile.optJSONObject("damage")?.apply {
                if (parameters.has("damage_dice_count") && parameters.has("damage_die_size"))
                    // With damage_dice_count 2 and damage_die_size 6 the formula becomes "2W6". If
                    // only one of the two is set, the profile formula is kept.
                    put("formula", "${parameters.getInt("damage_dice_count")}W${parameters.getInt("damage_die_size")}")
                // damage_type replaces the profile's type on its own, whatever the dice parameters
                // say.
                if (parameters.has("damage_type")) put("type", parameters.getString("damage_type"))
            }
            // A weight_grams of 1200 becomes {"value": 1200} in weight_override. The profile's own
            // weight stays next to it.
            if (parameters.has("weight_grams")) profile.put("weight_override", JSONObject().put("value", parameters.getLong("weight_grams")))
            ref.put("effective_profile", profile)
        }
    }
    // The enriched copy is returned as a string. forgeDescription can read it like any other
    // payload.
    return p.toString()
}
