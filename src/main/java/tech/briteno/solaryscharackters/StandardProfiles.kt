/*
 * Shows a catalogue of standard equipment profiles in German and lets the user pick some and set
 * overrides for each one. Each WorkshopComponent carries a JSON string whose nested "definition"
 * object holds the profile, and that string is parsed again wherever it is needed. profileTerm
 * translates single terms and free text, and standardProfileDescription turns a definition into a
 * multi-line summary. The composable keeps only type, search and page size as local state. Which
 * profiles are selected, and their parameters, are read from the payload's "components" array, and
 * every change leaves through onSelect or onParameter, so the cards change only when the caller
 * passes in a new payload.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ink

/**
 * An exact key match is tried first. Otherwise the substring replacements run in order, then dice
 * notation changes d to W. For example, "Ammunition (Range 80/320; Arrow), 1d8" becomes "Munition
 * (Reichweite 80/320; Pfeil), 1W8".
 */
fun profileTerm(value:String):String=mapOf("weapon" to "Waffe","armor" to "Rüstung","shield" to "Schild","tool" to "Werkzeug","gear" to "Ausrüstung","ammunition" to "Munition","Adventuring Gear" to "Abenteuerausrüstung","Ammunition" to "Munition","Gaming Set" to "Spielset","Heavy Armor" to "Schwere Rüstung","Light Armor" to "Leichte Rüstung","Medium Armor" to "Mittlere Rüstung","Martial Melee Weapons" to "Kriegswaffen · Nahkampf","Martial Ranged Weapons" to "Kriegswaffen · Fernkampf","Simple Melee Weapons" to "Einfache Waffen · Nahkampf","Simple Ranged Weapons" to "Einfache Waffen · Fernkampf","Musical Instrument" to "Musikinstrument","Shield" to "Schild","Tools" to "Werkzeuge","GP" to "Gold","SP" to "Silber","CP" to "Kupfer","EP" to "Elektrum","PP" to "Platin").getOrElse(value){value.replace("Two-Handed","Zweihändig").replace("unless mounted","außer beritten").replace("Dex modifier","GES-Modifikator").replace("Versatile","Vielseitig").replace("Finesse","Finesse").replace("Ammunition","Munition").replace("Loading","Laden").replace("Thrown","Wurfwaffe").replace("Range","Reichweite").replace("Heavy","Schwer").replace("Light","Leicht").replace("Reach","Lange Reichweite").replace("Arrow","Pfeil").replace("Bolt","Bolzen").replace("Bullet","Kugel").replace("Needle","Nadel").replace(Regex("(\\d+)d(\\d+)"),"$1W$2")}
/**
 * "name", "type" and "weight_source" are read with getString and throw if they are absent. A
 * missing category gives an empty string, so the line ends in "· ".
 */
fun standardProfileDescription(p:JSONObject):String=buildString{appendLine(profileLabel(p.getString("name")));appendLine("Typ: ${profileTerm(p.getString("type"))} · ${profileTerm(p.optString("category"))}")
// Every "d" in the formula is replaced, so "2d6" becomes "2W6". An unknown damage type is shown as
// it is.
p.optJSONObject("damage")?.let{appendLine("Schaden: ${it.getString("formula").replace("d","W")} ${forgeDamage[it.getString("type")]?:it.getString("type")}")}
// Once a versatile object exists, dice_count and die_size must both be integers or getInt throws;
// {dice_count: 1, die_size: 10} gives "Vielseitig: 1W10".
p.optJSONObject("versatile")?.let{appendLine("Vielseitig: ${it.getInt("dice_count")}W${it.getInt("die_size")}")}
// isNull is true both for a missing key and for JSON null, so either one skips the line.
if(!p.isNull("range_feet"))appendLine("Reichweite (Fuß): ${p.getJSONArray("range_feet").join(" / ")}")
// properties is free text that runs through profileTerm's substring replacements, so "Finesse,
// Light, Thrown" becomes "Finesse, Leicht, Wurfwaffe".
if(p.has("properties"))appendLine("Eigenschaften: ${profileTerm(p.getString("properties"))}")
// The Briteno armour value comes first, then briteno_override as plain text; without an override
// the line ends in "· ", just as a missing category does.
if(p.has("armor_class"))appendLine("Briteno-Rüstungswert: ${p.getInt("armor_class")} · ${p.optString("briteno_override")}")
// The source armour text is only shown for comparison and is translated like other terms: "14 +
// Dex modifier (max 2)" becomes "14 + GES-Modifikator (max 2)".
if(p.has("source_armor_class"))appendLine("Quellenvergleich D&D: ${profileTerm(p.getString("source_armor_class"))} – kein automatischer Ersatz der Briteno-RK")
// Once the key holds a non-null value, it must be readable as an integer or getInt throws.
if(!p.isNull("strength_requirement"))appendLine("Stärkevoraussetzung: ${p.getInt("strength_requirement")}")
// optBoolean gives false for a missing key, so only an explicit true adds the line.
if(p.optBoolean("stealth_disadvantage"))appendLine("Heimlichkeit: Nachteil laut Grundprofil")
// weight_source is required; "2 lb." becomes "2 Pfund".
appendLine("Quellengewicht: ${p.getString("weight_source").replace("lb.","Pfund")}")
// The override value is shown as grams and must be an integer.
p.optJSONObject("weight_override")?.let{appendLine("Angepasstes Gewicht: ${it.getInt("value")} g")}
// currency goes through the exact-match map, so {amount: 15, currency: "GP"} reads "Grundwert: 15
// Gold"; the amount is never converted.
p.optJSONObject("price")?.let{appendLine("Grundwert: ${it.getInt("amount")} ${profileTerm(it.getString("currency"))} (Währung der Quelle; keine Briteno-Umrechnung)")}
// pack_quantity is shown only when present and must be an integer.
if(p.has("pack_quantity"))appendLine("Packungsmenge: ${p.getInt("pack_quantity")}")
// This uses append instead of appendLine, so the text ends without a trailing newline; the closing
// sentence is always present.
append("Keine automatische Wirkung oder Inventaränderung.")}

/**
 * The selected type is remembered without keys, so it keeps its value when the components change.
 * The page size is keyed on type and search, so changing either resets it to 10.
 */
@Composable fun StandardProfiles(components:List<WorkshopComponent>,payload:JSONObject,enabled:Boolean,onSelect:(WorkshopComponent)->Unit,onParameter:(String,String,String)->Unit){CompositionLocalProvider(LocalContentColor provides ink){var type by remember{mutableStateOf(components.firstOrNull()?.let{JSONObject(it.definition).getJSONObject("definition").getString("type")}?:"weapon")};var search by remember{mutableStateOf("")};var count by remember(type,search){mutableIntStateOf(10)};val types=listOf("weapon" to "Waffen","armor" to "Rüstungen","shield" to "Schilde","ammunition" to "Munition","tool" to "Werkzeuge","gear" to "Ausrüstung")
Text("Passende Briteno-Grundprofile",style=MaterialTheme.typography.titleLarge);Text("Wähle ein Grundprofil für deine Kategorie. Quellen und Briteno-Anpassungen bleiben nachvollziehbar.")
// Tabs appear only for types that at least one component has, in the fixed order of the types
// list, and the current type is marked by a bullet. The initial type comes from the first
// component, or is "weapon" when the list is empty, which then shows no tabs and no matches.
Row(Modifier.horizontalScroll(rememberScrollState())){types.filter{(k,_)->components.any{c->JSONObject(c.definition).getJSONObject("definition").getString("type")==k}}.forEach{(k,l)->TextButton({type=k},enabled=enabled){Text(if(type==k)"• $l" else l)}}}
// The map goes from component_id to the payload entry and marks a profile as selected. If an id
// appears twice, the last entry wins. The !! cannot fail because the range is empty when the array
// is absent.
OutlinedTextField(search,{search=it},Modifier.fillMaxWidth(),label={Text("Grundprofil suchen")});val ref=payload.optJSONArray("components");val map=(0 until(ref?.length()?:0)).associate{val o=ref!!.getJSONObject(it);o.getString("component_id") to o}
// Matching ignores case and checks both the translated label and the raw name. An empty search
// matches every profile of the type.
val matches=components.filter{val d=JSONObject(it.definition).getJSONObject("definition");d.getString("type")==type&&(profileLabel(d.getString("name")).contains(search,true)||d.getString("name").contains(search,true))};val selected=components.filter{map.containsKey(it.id)}
// Already selected profiles are always shown first, followed by the paged search matches
(selected+matches.take(count)).distinctBy{it.id}.forEach{c->BritenoPanel{val d=JSONObject(c.definition).getJSONObject("definition");Text(c.label,style=MaterialTheme.typography.titleMedium);Text(standardProfileDescription(d));OutlinedButton({onSelect(c)},enabled=enabled){Text(if(map.containsKey(c.id))"Grundprofil entfernen" else "Grundprofil auswählen")}
// Overrides can be edited only on selected profiles. If "parameters" is missing, an empty object
// is used, so every field starts blank.
val o=map[c.id];if(o!=null){val p=o.optJSONObject("parameters")?: JSONObject()
// Damage overrides exist only for weapons. damageMenu is keyed on the component id, so each card
// in the loop keeps its own open state.
if(d.getString("type")=="weapon"){Text("Optionale Anpassung: Würfelanzahl und Würfelgröße gemeinsam angeben. Leer = Grundprofil.");var damageMenu by remember(c.id){mutableStateOf(false)}
// An empty damage_type means the base profile's damage type is kept.
Box{OutlinedButton({damageMenu=true},enabled=enabled){Text("Schadensart: ${forgeDamage[p.optString("damage_type")]?:"Grundprofil"}")};DropdownMenu(damageMenu,{damageMenu=false}){DropdownMenuItem({Text("Grundprofil beibehalten")},{damageMenu=false;onParameter(c.id,"damage_type","")});forgeDamage.forEach{(k,l)->DropdownMenuItem({Text(l)},{damageMenu=false;onParameter(c.id,"damage_type",k)})}}}
// Only all-digit input is forwarded, so other keystrokes leave the field unchanged. An empty
// string also passes and clears the override. The 1–100 range and the listed die sizes are not
// checked here.
listOf("damage_dice_count" to "Würfelanzahl (1–100)","damage_die_size" to "Würfelgröße (4, 6, 8, 10, 12, 20)").forEach{(k,l)->OutlinedTextField(if(p.has(k))p.get(k).toString()else"",{q->if(q.all{it.isDigit()})onParameter(c.id,k,q)},Modifier.fillMaxWidth(),enabled=enabled,label={Text(l)},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number))}}
// Every selected profile, whatever its type, gets a weight override in grams, filtered to digits
// like the dice fields; the field shows the stored parameter as text.
OutlinedTextField(if(p.has("weight_grams"))p.get("weight_grams").toString()else"",{q->if(q.all{it.isDigit()})onParameter(c.id,"weight_grams",q)},Modifier.fillMaxWidth(),enabled=enabled,label={Text("Angepasstes Gewicht in Gramm")},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number))}}}
// The count shows the matches still hidden. For example, 25 matches with count 10 gives "(15)".
if(matches.size>count)OutlinedButton({count+=10}){Text("Weitere Grundprofile (${matches.size-count})")}
// A licence attribution for the source material is always shown at the end, after all cards and
// the paging button.
Text("Enthält Material aus SRD 5.2 von Wizards of the Coast LLC (https://www.dndbeyond.com/srd), lizenziert unter CC-BY-4.0 (https://creativecommons.org/licenses/by/4.0/legalcode). Briteno-Anpassungen gekennzeichnet.",style=MaterialTheme.typography.bodySmall)}}
