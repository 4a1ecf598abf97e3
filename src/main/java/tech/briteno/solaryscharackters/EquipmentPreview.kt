/*
 * Turns a server preview of equipment modifiers into German display text and shows it in a panel.
 * EquipmentPreview runs equipmentPreviewText inside runCatching, so a malformed or rejected
 * payload ends as one fixed message instead of an exception. equipmentPreviewText checks the
 * contract and its three flags first. It then walks the values with their sources, the optional
 * formulas and the manual list, and turns ids into labels through forgeAffixes, forgeDamage,
 * forgeAttributes and the slot lists.
 */
package tech.briteno.solaryscharackters

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Any parse failure or failed require shows the fixed reload message instead of throwing from
 * composition.
 */
@Composable fun EquipmentPreview(text:String){BritenoPanel{val preview=runCatching{equipmentPreviewText(text)}.getOrElse{"Vorschau konnte nicht sicher gelesen werden. Serverstand neu laden."}; Text(preview)}}
/**
 * Keys read with get* are required: contract, the three flags, values with each entry's kind,
 * sources and status, and manual. If one is missing, a JSONException is thrown, and the composable
 * turns it into the reload message.
 */
fun equipmentPreviewText(text:String):String {
    val root=JSONObject(text)
    // Rejects other contracts and any payload that declares base-value changes, automatic rolls or
    // automatic target effects.
    require(root.getString("contract")=="equipment-preview-47-v1" && !root.getBoolean("mutates_base_values") && !root.getBoolean("automatic_rolls") && !root.getBoolean("automatic_target_effects"))
    return buildString {
        append("Ausrüstungsmodifikationen · Vorschau\n")
        append("Basiswerte bleiben unverändert. Keine Würfelwürfe oder automatischen Wirkungen.\n")
        // optBoolean is false when the key is absent, so only an explicit true adds the warning.
        // The values are still listed after it.
        if(root.optBoolean("invalid_equipment")) append("Ausrüstung widersprüchlich: Serverbestand neu laden.\n")
        val values=root.getJSONArray("values")
        if(values.length()==0) append("Keine eindeutig freigegebenen passiven Boni ausgerüstet.\n")
        repeat(values.length()) { index -> val value=values.getJSONObject(index)
            // A kind that is not a key of forgeAffixes is shown as "Regelbaustein".
            val kind=value.getString("kind"); append((forgeAffixes[kind] ?: "Regelbaustein")).append('\n')
            val sources=value.getJSONArray("sources")
            // An unknown slot id gives index -1, and getOrNull(-1) falls back to "Slot prüfen".
            repeat(sources.length()) { sourceIndex -> val source=sources.getJSONObject(sourceIndex); val slot=equipmentSlotIds.indexOf(source.getString("slot")); append("${source.getString("item_name")} · ${equipmentSlotLabels.getOrNull(slot) ?: "Slot prüfen"}").append('\n') }
            // Conflicting sources skip the modifier, formula and rule lines, so nothing is added
            // up.
            if(value.getString("status")=="manual_conflict") append("Mehrere oder widersprüchliche Quellen: DM-Entscheidung erforderlich. Keine Addition.\n") else {
                // Example: 2 shows "+2", 0 shows "+0", -1 shows "-1".
                if(value.has("modifier")) append("Ausrüstungsmodifikation: ${signed(value.getInt("modifier"))}\n")
                // A damage_type that is not in forgeDamage adds no damage word after the formula.
                // Unlike the formulas section, this formula keeps its d and is not turned into W.
                if(value.has("formula")) append("Zusätzliche Schadensformel: ${value.getString("formula")} ${forgeDamage[value.optString("damage_type")] ?: ""}\n")
                // effect_type is looked up as a damage type first. Otherwise its raw text heads
                // the rule line, and that text is empty when the key is absent.
                if(value.has("rule")) append("${forgeDamage[value.optString("effect_type")] ?: value.optString("effect_type")}: ${value.getString("rule")}\n")
                if(kind in setOf("attribute_bonus","save_bonus")) append(forgeAttributes[value.optString("effect_type")] ?: "Attribut nicht festgelegt").append('\n') } }
        // A missing formulas array gives zero iterations, so the !! only runs on a present array.
        val formulas=root.optJSONArray("formulas"); repeat(formulas?.length() ?: 0) { index -> val formula=formulas!!.getJSONObject(index)
            append(formula.getString("label")).append('\n')
            // Only a d between digits becomes W: "1d8+2" reads "1W8+2".
            append("Basis: ${if(formula.isNull("base"))"Nicht festgelegt" else formula.get("base").toString().replace(Regex("(?<=\\d)d(?=\\d)"),"W")}").append('\n')
            // This modifier is printed as a plain Int, so 2 reads "2" rather than "+2". label,
            // formula and basis are required, and each gets its own line.
            if(!formula.isNull("equipment_modifier")) append("Ausrüstungsmodifikation: ${formula.getInt("equipment_modifier")}").append('\n'); append(formula.getString("formula")).append('\n'); append(formula.getString("basis")).append('\n') }
        // Only the count of manual entries is shown. For example, three entries read "3 weitere
        // Bausteine bleiben manuell anzuwenden".
        val manual=root.getJSONArray("manual"); if(manual.length()>0) append("${manual.length()} weitere Bausteine bleiben manuell anzuwenden; siehe Itembeschreibung.\n")
    }
}
