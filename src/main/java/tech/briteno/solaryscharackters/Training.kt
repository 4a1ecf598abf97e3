/*
 * Lets the user spend twelve training points for a character draft on skills, weapon classes,
 * armour steps and starting companions. The whole allocation is one JSON string stored under
 * "training" in draft.values. It is parsed once per composition for display, and every button
 * edits a fresh parse of that raw string through update, then writes the full object back with
 * change("training", ...). trainingSpent is the single price rule: Übung costs 2, Expertise 6 (4
 * on a human free skill), each weapon class 4, each armour step 6 and each companion 2 per
 * category level. Each add button is enabled only if the new total stays at or below 12.
 * Species-granted tiers from speciesResult raise the shown tier without costing points.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Maps each skill to an ability key and keeps display order because it is a linkedMapOf. The
 * ability keys are read from draft.values as scores, and each must match an editorFields key,
 * because the detail view looks it up with first, which throws otherwise.
 */
val trainingSkills = linkedMapOf("Athletik" to "strength", "Akrobatik" to "dexterity", "Fingerfertigkeit" to "dexterity", "Heimlichkeit" to "dexterity", "Arkane Kunde" to "intelligence", "Geschichte" to "intelligence", "Nachforschungen" to "intelligence", "Naturkunde" to "intelligence", "Religion" to "intelligence", "Mit Tieren umgehen" to "wisdom", "Motiv erkennen" to "wisdom", "Heilkunde" to "wisdom", "Wahrnehmung" to "wisdom", "Überlebenskunst" to "wisdom", "Täuschen" to "charisma", "Einschüchtern" to "charisma", "Auftreten" to "charisma", "Überzeugen" to "charisma")
/**
 * Weapon classes in menu and checkbox order; the same strings are stored in base_weapon and in the
 * weapons array.
 */
val trainingWeapons = listOf("Einhandwaffen", "Zweihandwaffen", "Stangenwaffen", "Bögen", "Armbrüste", "Schusswaffen", "Zauberstäbe", "Zauberbücher")
/**
 * The detail view reads this map with getValue, so every skill in trainingSkills needs an entry
 * here or opening that skill throws.
 */
val trainingUses = mapOf("Athletik" to "Klettern, Springen und körperliche Kraftanstrengungen.", "Akrobatik" to "Balance halten und sich geschickt bewegen.", "Fingerfertigkeit" to "Feine Handgriffe und unauffällige Handbewegungen.", "Heimlichkeit" to "Sich verbergen und unbemerkt bewegen.", "Arkane Kunde" to "Magische Zusammenhänge und Überlieferungen einordnen.", "Geschichte" to "Historische Ereignisse und Überlieferungen erinnern.", "Nachforschungen" to "Hinweise untersuchen und Zusammenhänge erschließen.", "Naturkunde" to "Wissen über natürliche Lebensräume, Tiere und Pflanzen.", "Religion" to "Glaubenslehren, Rituale und religiöse Überlieferungen einordnen.", "Mit Tieren umgehen" to "Tierverhalten einschätzen und mit Tieren umgehen.", "Motiv erkennen" to "Absichten und Verhalten anderer einschätzen.", "Heilkunde" to "Verletzungen und gesundheitliche Anzeichen beurteilen.", "Wahrnehmung" to "Hinweise und Veränderungen mit den Sinnen bemerken.", "Überlebenskunst" to "Spuren lesen und sich in der Wildnis orientieren.", "Täuschen" to "Absichten verbergen und andere irreführen.", "Einschüchtern" to "Durch Drohungen oder Auftreten Druck ausüben.", "Auftreten" to "Ein Publikum durch eine Darbietung ansprechen.", "Überzeugen" to "Andere durch Argumente und Umgangsformen gewinnen.")
// Expertise costs only 4 points on a skill already granted by the human species choices.
fun trainingSpent(o: JSONObject): Int { val skills = o.optJSONObject("skills") ?: JSONObject(); val selection = o.optJSONObject("species_selection"); val c = selection?.optJSONObject("choices"); val free = if (selection?.optString("species") == "Menschen") setOf(c?.optString("start_skill"), c?.optString("level1_skill")) else emptySet<String?>(); var s = 0; for (k in skills.keys().asSequence()) s += when (skills.getInt(k)) { 0 -> 0; 1 -> 2; 2 -> if (k in free) 4 else 6; else -> error("Unknown tier") }; val weapons = o.optJSONArray("weapons"); s += (weapons?.length() ?: 0) * 4 + o.optInt("armor_steps") * 6; val companions = o.optJSONArray("companions") ?: JSONArray(); repeat(companions.length()) { s += companions.getInt(it) * 2 }; return s }
/**
 * Edits start again from the stored raw string rather than the parsed object, so each click writes
 * one complete, re-serialised training entry.
 */
private inline fun update(raw: String, change: (String, String) -> Unit, block: (JSONObject) -> Unit) { val n = JSONObject(raw); block(n); change("training", n.toString()) }

/**
 * With enabled false the view is read-only: only the skill expand toggles remain, and no menus,
 * edit buttons or checkboxes are shown.
 */
@Composable
fun Training(draft: CharacterDraft, change: (String, String) -> Unit, enabled: Boolean) {
    // Missing draft values become empty strings, so an unknown class gets neither a free weapon
    // nor base armour.
    val raw = draft.values["training"] ?: ""; val characterClass = draft.values["class_name"] ?: ""; val spec = draft.values["specialization"] ?: ""
    // Hexenmeister with Teufelsklinge gets the free weapon choice but not the base armor level
    // from the next line.
    val freeWeapon = characterClass in listOf("Krieger", "Waldläufer") || (characterClass == "Priester" && spec == "Justiziar") || (characterClass == "Hexenmeister" && spec == "Teufelsklinge")
    // These classes start at armour index 1, Mittel, instead of 0.
    val baseArmor = characterClass in listOf("Krieger", "Waldläufer") || (characterClass == "Priester" && spec == "Justiziar")
    Text("Eigenheiten & Ausbildung", style = MaterialTheme.typography.titleLarge)
    // Without a free weapon choice the base weapon is fixed to Zauberstäbe. Starting is only
    // possible for a specialization listed under the class in editorClasses.
    if ((raw.isBlank() || raw == "null") && enabled) { Text("Noch keine bestätigte Verteilung. Zwölf Punkte; ungenutzte Punkte werden nicht automatisch vergeben.", color = muted); if (enabled) Button({ change("training", JSONObject().put("version", 1).put("skills", JSONObject()).put("weapons", JSONArray()).put("base_weapon", if (freeWeapon) "" else "Zauberstäbe").put("armor_steps", 0).put("companions", JSONArray()).toString()) }, enabled = spec in editorClasses[characterClass].orEmpty()) { Text("Eigenheiten & Ausbildung starten") }; return }
    // A blank entry in read-only mode shows empty skills. Unparseable JSON becomes null and is
    // never overwritten here.
    val o = if (raw.isBlank() || raw == "null") JSONObject().put("skills", JSONObject()) else runCatching { JSONObject(raw) }.getOrNull()
    // Rendering stops here, so nothing below appears and the stored text is left untouched.
    if (o == null) { Text("Eigenheitendaten nicht lesbar. Keine automatische Ersetzung."); return }
    // A missing or non-numeric level counts as 1, which gives a proficiency bonus of 2.
    val level = draft.values["level"]?.toIntOrNull() ?: 1; val species = draft.values["species"] ?: ""
    // Whatever object SpeciesTraining passes back is serialised as the complete training entry.
    SpeciesTraining(o, species, level, enabled) { change("training", it.toString()) }
    // Species-granted tiers count only while the stored species selection matches the draft's
    // current species.
    val free = if (o.optJSONObject("species_selection")?.optString("species") == species) speciesResult(o, level).skills else emptyMap()
    // Example: Athletik at Übung (2), Heimlichkeit at Expertise (6) and one weapon class (4) spend
    // exactly 12. A stored tier outside 0 to 2 makes trainingSpent throw. spent is computed once
    // per composition, and every cost check below compares against it.
    val spent = trainingSpent(o)
    // Remaining points can go negative; anything over 12 is shown in the error color.
    Text("Ausgegeben: $spent / 12 · Verbleibend: ${12 - spent}", color = if (spent <= 12) ice else MaterialTheme.colorScheme.error)
    // The validation text for the training key comes from the draft, not from this composable.
    draft.errors["training"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The menu flag uses plain remember, so the menu is closed again after a configuration change.
    var weaponMenu by remember { mutableStateOf(false) }; Text("Freie Waffenbasis", color = muted)
    // Picking a base weapon also removes it from the paid weapon list, so it is never charged 4
    // points.
    if (freeWeapon && enabled) Box { OutlinedButton({ weaponMenu = true }) { Text(o.optString("base_weapon").ifBlank { "Waffenbasis auswählen" }) }; DropdownMenu(weaponMenu, { weaponMenu = false }) { trainingWeapons.forEach { weapon -> DropdownMenuItem({ Text(weapon) }, { update(raw, change) { n -> n.put("base_weapon", weapon); val old = n.optJSONArray("weapons") ?: JSONArray(); val next = JSONArray(); for (i in 0 until old.length()) if (old.getString(i) != weapon) next.put(old.getString(i)); n.put("weapons", next) }; weaponMenu = false }) } } } else Text(o.optString("base_weapon").ifBlank { "Noch nicht gewählt" })
    // The level picks the proficiency bonus: levels up to 4 give 2, 5 to 8 give 4, higher levels
    // give 6.
    Text("Fertigkeiten", style = MaterialTheme.typography.titleMedium); val skills = o.optJSONObject("skills") ?: JSONObject(); val pb = if (level <= 4) 2 else if (level <= 8) 4 else 6
    // The shown tier is the higher of bought and species-granted. The modifier rounds down, so a
    // score of 9 gives -1 and 15 gives +2. With 15 at level 5 and Expertise the bonus is 2 + 4·2 =
    // 10.
    BoxWithConstraints(Modifier.fillMaxWidth()) { val wide = maxWidth >= 700.dp; Column { trainingSkills.entries.toList().chunked(if (wide) 2 else 1).forEach { rowItems -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) { rowItems.forEach { (skill, ability) -> Column(Modifier.weight(1f)) { val tier = skills.optInt(skill); val effectiveTier = maxOf(tier,free[skill]?:0); val abilityModifier = draft.values[ability]?.toIntOrNull()?.let { Math.floorDiv(it - 10, 2) }; val bonus = abilityModifier?.let { it + pb * effectiveTier }
                        // Each skill's expanded flag is saved under the skill name. The header
                        // shows the first three letters of the ability key, so "strength" gives
                        // "STR", and it shows "?" when that score is not set.
                        var open by rememberSaveable(skill) { mutableStateOf(false) }; TextButton(onClick = { open = !open }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(skill, Modifier.weight(1f), color = ink); Text("${ability.take(3).uppercase()} · ${when(effectiveTier){1->"Übung";2->"Expertise";else->"–"}} · ${bonus?.signed() ?: "?"}", color = ice) }
                        // Example: a score of 12 at level 1 with Übung gives a modifier of 1 and a
                        // total of 1 + 2·1 = 3 in the roll text.
                        if (open) { Text(skill, style = MaterialTheme.typography.titleMedium); Text(trainingUses.getValue(skill), color = muted); Text("Attributsmodifikator: ${abilityModifier?.signed() ?: "Nicht festgelegt"} · Übungsbonus: +$pb · Gesamtbonus: ${(abilityModifier?.plus(pb * effectiveTier))?.signed() ?: "Nicht festgelegt"}", color = muted); val field = editorFields.first { it.key == ability }; val roll = abilityModifier?.let { "1W20 ${(it + pb * effectiveTier).signed()}" } ?: "Attribut noch offen"; Text("${field.label} · ${when(effectiveTier){1->"Geübt";2->"Expertise";else->"Ungeübt"}} · $roll", color = ice)
                            // Decrease lowers only the bought tier and keeps the key at 0, which
                            // costs nothing. A species-granted tier cannot be removed here,
                            // because the button needs a bought tier above 0.
                            if (enabled) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton({ update(raw, change) { it.getJSONObject("skills").put(skill, tier - 1) } }, enabled = tier > 0) { Text("Verringern") }
                                // Cost is the spend difference after pricing the next tier on a
                                // copy. Capping at 2 keeps the pricing from throwing when the
                                // skill is already at Expertise. Storing effectiveTier + 1 means a
                                // species-granted Übung is not bought again: 0 to 1 costs 2, 1 to
                                // 2 costs 4, or 2 on a human free skill.
                                val cost = run { val next = JSONObject(o.toString()).apply { getJSONObject("skills").put(skill, minOf(2, effectiveTier + 1)) }; trainingSpent(next) - spent }; OutlinedButton({ update(raw, change) { it.getJSONObject("skills").put(skill, effectiveTier + 1) } }, enabled = effectiveTier < 2 && spent + cost <= 12) { Text(when(effectiveTier){0->"Übung · 2 Punkte";1->"Expertise · +$cost Punkte";else->"Expertise gewählt"}) } } } } } }
                    // In the two-column layout, a lone item in the last row gets an empty partner
                    // so it keeps half the width.
                    if (rowItems.size == 1 && wide) Spacer(Modifier.weight(1f)) } } }
    // The base armor level plus bought steps indexes the list. Classes with base armor can buy at
    // most one step, others two.
    Text("Rüstungsausbildung", style = MaterialTheme.typography.titleMedium); val steps = o.optInt("armor_steps"); val armorLevel = (if(baseArmor)1 else 0)+steps
    // Indices outside the list show "Ungültig"; for example, a class with base armour and two
    // stored steps reaches index 3.
    Text("${listOf("Stoff / leicht","Mittel","Schwer").getOrElse(armorLevel){"Ungültig"}} · $steps zusätzliche Stufe(n), je 6 Punkte")
    // The add button needs a level below Schwer and 6 spare points. A class without base armour at
    // one step with 8 points spent cannot add, because 8 + 6 = 14.
    if (enabled) Row { OutlinedButton({ update(raw, change) { it.put("armor_steps", steps-1) } }, enabled = steps>0) { Text("Verringern") }; OutlinedButton({ update(raw, change) { it.put("armor_steps", steps+1) } }, enabled = armorLevel<2 && spent+6<=12) { Text("Rüstungsausbildung +6") } }
    // Each class in the weapons array costs 4 points in trainingSpent, and base_weapon is not
    // counted there.
    Text("Zusätzliche Waffenklassen · je 4 Punkte", style = MaterialTheme.typography.titleMedium); val weapons = o.optJSONArray("weapons") ?: JSONArray()
    // The base weapon is left out here because it is free.
    trainingWeapons.filter { it != o.optString("base_weapon") }.forEach { weapon ->
        val selected = (0 until weapons.length()).any { weapons.getString(it) == weapon }
        // The new array drops the weapon and appends it again only if checked, so no duplicates
        // appear. Unchecking stays possible even when over budget.
        if (enabled) Row { Checkbox(selected, { checked -> update(raw, change) { n -> val next = JSONArray(); for (value in (0 until weapons.length()).map(weapons::getString).filterNot {it==weapon}) next.put(value); if (checked) next.put(weapon); n.put("weapons", next) } }, enabled = selected || spent+4 <= 12); Text(weapon) } else if (selected) Text(weapon)
    }
    // Companions are stored as a plain array of category numbers, and the list below shows each
    // one with its price from trainingSpent.
    Text("Startbegleiter · Ausbildungsauswahl", style = MaterialTheme.typography.titleMedium); Text("Keine automatische Erzeugung oder Kontrolle eines ausgewachsenen Wesens. Storybedingungen bleiben bestehen.", color = muted); val companions = o.optJSONArray("companions") ?: JSONArray()
    // Removal works by index, so duplicate categories are removed one at a time.
    for (i in 0 until companions.length()) { Text("Kategorie ${companions.getInt(i)} · ${companions.getInt(i)*2} Punkte"); if (enabled) TextButton({ update(raw, change) { n -> val next=JSONArray(); for (j in 0 until companions.length()) if(j!=i) next.put(companions.getInt(j)); n.put("companions", next) } }) { Text("Entfernen") } }
    // Categories 1 to 5 cost 2 to 10 points; the same category may be added repeatedly.
    if (enabled) for (category in 1..5) OutlinedButton({ update(raw, change) { it.getJSONArray("companions").put(category) } }, enabled = spent+category*2<=12) { Text("Kategorie $category hinzufügen · ${category*2} Punkte") }
}
