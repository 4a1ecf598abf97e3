/*
 * Computes the free skill training a character's species grants and renders the species setup and
 * choice panel that edits it. speciesResult reads the training JSON (the "skills" object of paid
 * tiers and the "species_selection" object with its species and stored answers), runs the rules
 * for the selected species and returns the free tiers, the questions it asked and any blocked
 * notes. SpeciesTraining calls it only when the stored species matches the current one, then lists
 * each asked choice with a dropdown. Every edit copies the whole training object through toString,
 * changes the copy and passes it to change, so the caller owns the stored object and must supply
 * the updated one on the next composition.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.muted

/**
 * Written as "rule_version" only when the setup dialog creates a selection. The panel displays the
 * stored value, so an existing selection keeps the version it was created with.
 */
const val speciesRule="briteno-species-sources-45-1"

/**
 * Tiers are 1 for training and 2 for expertise, the two values the panel labels. level only
 * unlocks branches through the checks >= 6 and >= 12. For example, Leonin at level 5 returns three
 * empty collections, because only level 6 adds anything for them.
 */
fun speciesResult(training:JSONObject,level:Int):SpeciesResult{
    // Without a species selection, nothing is granted, asked or blocked.
    val selection=training.optJSONObject("species_selection")
        ?:return SpeciesResult(emptyMap(),emptyList(),emptyList())

    // getString and getJSONObject throw a JSONException if the key is missing.
    val species=selection.getString("species")
    // Maps each choice key to the stored answer string. It is read on every call to choose and
    // never written here.
    val choices=selection.getJSONObject("choices")
    // optInt gives 0 for an absent skill, so a missing "skills" object and an unlisted skill both
    // count as untrained.
    val paid=training.optJSONObject("skills")?:JSONObject()
    // Insertion order is kept, so the panel lists free skills in the order the rules granted them.
    val granted=linkedMapOf<String,Int>()
    val asked=mutableListOf<SpeciesChoice>()
    // Receives German notes for rules that cannot be applied automatically. The panel shows them
    // muted and below the free skills.
    val blocked=mutableListOf<String>()
    // The Menschen branch offers options from this list in this order. It holds the keys of
    // trainingSkills.
    val allSkills=trainingSkills.keys.toList()

    // Paid and free tiers do not stack; the higher one counts.
    fun current(skill:String):Int=maxOf(paid.optInt(skill),granted[skill]?:0)

    fun choose(key:String,options:List<String>):String?{
        asked.add(SpeciesChoice(key,options))
        // Every call records the question even if it is unanswered. A stored answer that is not
        // among the current options counts as unanswered, so stale picks grant nothing.
        return choices.optString(key).takeIf{it in options}
    }

    fun grant(skill:String?,tier:Int){
        // A null pick grants nothing. The tier only ever rises, so a later grant of 1 never lowers
        // an earlier 2.
        if(skill!=null)granted[skill]=maxOf(granted[skill]?:0,tier)
    }

    fun expertise(base:String,key:String,alternatives:List<String>){
        // If the base skill already has tier 2, whether paid or free, expertise moves to an
        // alternative. A single remaining alternative is granted without asking. If none remain, a
        // blocked note is added instead.
        if(current(base)>=2){
            // Example: Waldelfen at level 6 with paid tier 2 in both "Überlebenskunst" and
            // "Wahrnehmung" leaves only ["Mit Tieren umgehen"].
            val needed=alternatives.filterNot{current(it)>=2}
            when{
                // This path never calls choose, so no SpeciesChoice is recorded and the panel
                // shows no dropdown for this key.
                needed.size==1->grant(needed.first(),2)
                // Only alternatives still below tier 2 are offered. A stored answer that has since
                // reached tier 2 elsewhere drops out of the options and grants nothing.
                needed.isNotEmpty()->grant(choose(key,needed),2)
                else->blocked.add("Kein belegter weiterer Ersatz für $base.")
            }
        }else grant(base,2)
    }

    // Hadozee, Harengon, Thri-Kreen and any name not listed here match no branch, so their result
    // stays empty at every level.
    when(species){
        "Menschen"->{
            // If start_skill is unanswered, nothing is granted yet, and the next line still offers
            // every skill.
            grant(choose("start_skill",allSkills),1)
            // Skills already granted are excluded here, so the start skill cannot be picked twice.
            grant(choose("level1_skill",allSkills.filterNot{it in granted}),1)
            // Only skills at tier 1 are offered, whether paid or free. A skill already at
            // expertise is never offered.
            if(level>=6)grant(choose("level6_expertise",allSkills.filter{current(it)==1}),2)
            // This runs after the level 6 grant, so the skill picked there is now at tier 2 and
            // drops out of these options.
            if(level>=12)grant(choose("level12_expertise",allSkills.filter{current(it)==1}),2)
        }
        "Dragonkind"->{
            // The bloodline is only recorded as a choice and grants no skill.
            choose("bloodline",listOf("Rot","Blau","Grün","Gelb","Weiß","Schwarz"))
            // The expertise is granted as tier 2 regardless of the skill's paid or earlier tier,
            // unlike the branches that call expertise.
            if(level>=6)grant(choose("level6_expertise",listOf("Einschüchtern","Überzeugen")),2)
        }
        "Tabaxi"->if(level>=6)expertise("Wahrnehmung","level6_fallback",listOf("Überlebenskunst"))
        "Zwerge"->if(level>=6)blocked.add("Handwerksexpertise benötigt belegten Übungsnachweis.")
        "Gnome"->if(level>=6){
            // A paid tier 2 in "Nachforschungen" moves Gnome to the blocked note. In either case
            // nothing is asked.
            if(current("Nachforschungen")<2)grant("Nachforschungen",2)
            else blocked.add("Handwerksexpertise benötigt belegten Übungsnachweis.")
        }
        "Leonin"->if(level>=6)expertise("Athletik","level6_fallback",listOf("Überlebenskunst"))
        "Waldelfen"->{
            if(level>=6)expertise("Überlebenskunst","level6_fallback",listOf("Wahrnehmung","Mit Tieren umgehen"))
            // This runs after the level 6 step, so a level 6 fallback that granted "Wahrnehmung"
            // at tier 2 makes current("Wahrnehmung") 2 here. Level 12 then moves to its
            // alternatives instead of granting "Wahrnehmung" again.
            if(level>=12)expertise("Wahrnehmung","level12_fallback",listOf("Motiv erkennen","Mit Tieren umgehen"))
        }
        "Hochelfen"->if(level>=6)expertise("Arkane Kunde","level6_fallback",listOf("Geschichte","Nachforschungen"))
        "Dunkelelfen"->{
            if(level>=6)expertise("Arkane Kunde","level6_fallback",listOf("Nachforschungen"))
            // "Nachforschungen" is an alternative at both levels. If the level 6 step already
            // granted it tier 2, it is filtered out here and "Täuschen" becomes the single
            // alternative left, granted without asking.
            if(level>=12)expertise("Motiv erkennen","level12_fallback",listOf("Täuschen","Nachforschungen"))
        }
        "Yuan-Ti"->{
            // The phase answer is only recorded and never affects a grant.
            choose("biological_phase",listOf("teilweise","vollständig"))
            // Existing training, paid or free, is raised to expertise. Otherwise only training is
            // granted.
            if(level>=6)grant("Motiv erkennen",if(current("Motiv erkennen")>=1)2 else 1)
        }
    }
    // The mutable collections are returned directly through the read-only types of SpeciesResult.
    return SpeciesResult(granted,asked,blocked)
}

/**
 * Shows one of three states: no selection yet with a setup button, a stored species that differs
 * from species with a warning, or a match with the choice list. enabled hides every editing
 * control.
 */
@Composable
fun SpeciesTraining(
    o:JSONObject,
    species:String,
    level:Int,
    enabled:Boolean,
    change:(JSONObject)->Unit
){
    // Not keyed, so a dialog that is open stays open when species changes and then sets up the
    // newer species.
    var confirm by remember{mutableStateOf(false)}
    Text("Volksmerkmale & freie Ausbildung",style=MaterialTheme.typography.titleMedium)
    // The reference button appears in all three states, for any species SpeciesTraits knows.
    SpeciesTraits(species,level)
    val selection=o.optJSONObject("species_selection")
    if(selection==null){
        Text("Noch nicht eingerichtet. Bestehende Ausbildung wird nicht automatisch geändert.")
        // Setup needs a species. A blank one disables the button.
        if(enabled)OutlinedButton(
            onClick={confirm=true},
            enabled=species.isNotBlank()
        ){Text("Volkswahl einrichten")}
    }else{
        // getString throws if either key is missing. The setup dialog always writes both.
        Text("${selection.getString("species")} · ${selection.getString("rule_version")}",color=muted)
        if(selection.getString("species")!=species){
            Text(
                "Volk geändert: gespeicherte Auswahl muss ausdrücklich geprüft werden.",
                color=MaterialTheme.colorScheme.error
            )
        }else{
            // Choices are only evaluated when the stored species matches the current one. After a
            // species change, the old selection is not applied.
            val result=speciesResult(o,level)
            // One row per SpeciesChoice, in the order speciesResult asked them. Rows appear only
            // once their level threshold is reached.
            result.choices.forEach{choice->
                var open by remember(choice.key) {mutableStateOf(false)}
                // The raw stored string is shown without checking it against options. An answer
                // that is not among the options still appears here, although it grants nothing.
                val current=selection.getJSONObject("choices").optString(choice.key)
                // Other keys are built by text replacement, for example "level6_fallback" becomes
                // "Level 6: belegte Ersatzwahl" and "level12_expertise" becomes "Level 12:
                // Expertise".
                val label=when(choice.key){
                    "start_skill"->"Grundmerkmal: freie Fertigkeitsübung"
                    "level1_skill"->"Level 1: weitere freie Fertigkeitsübung"
                    "biological_phase"->"Biologische Ausprägung"
                    "bloodline"->"Drakonische Blutlinie"
                    else->choice.key.replace("level6","Level 6").replace("level12","Level 12")
                        .replace("_expertise",": Expertise").replace("_fallback",": belegte Ersatzwahl")
                }
                Text(label)
                if(enabled){
                    // The Box anchors the dropdown to the button.
                    Box{
                        OutlinedButton(
                            {open=true}
                        ){Text(current.ifBlank{"Auswahl offen"})}
                        DropdownMenu(
                            expanded=open,
                            onDismissRequest={open=false}
                        ){
                            // Removing the key returns the choice to open, which grants nothing
                            // for it.
                            DropdownMenuItem(
                                text={Text("Auswahl offen")},
                                onClick={
                                    val next=JSONObject(o.toString())
                                    next.getJSONObject("species_selection").getJSONObject("choices").remove(choice.key)
                                    change(next)
                                    open=false
                                }
                            )
                            // put replaces any earlier answer for this key, so each key holds at
                            // most one answer.
                            choice.options.forEach{option->
                                DropdownMenuItem(
                                    text={Text(option)},
                                    onClick={
                                        val next=JSONObject(o.toString())
                                        next.getJSONObject("species_selection").getJSONObject("choices").put(choice.key,option)
                                        change(next)
                                        open=false
                                    }
                                )
                            }
                        }
                    }
                }else{
                    // The read-only state shows the same stored text or the open placeholder.
                    Text(current.ifBlank{"Auswahl offen"})
                }
            }
            // grant only writes 1 or 2, so every tier other than 2 is shown as training.
            result.skills.forEach{(skill,tier)->
                Text("Kostenlos aus Volk: $skill · ${if(tier==2)"Expertise" else "Übung"}")
            }
            result.blocked.forEach{Text(it,color=muted)}
            Text(
                "Freie und gekaufte Übung werden nicht addiert. Der Server prüft Voraussetzungen und Budget. Bestehende bezahlte Voraussetzungen werden nicht automatisch erstattet.",
                color=muted
            )
        }
    }

    // Confirming creates the selection for the species currently passed in, even if a previous one
    // differed.
    if(confirm)AlertDialog(
        onDismissRequest={confirm=false},
        title={Text("Volksauswahl für $species einrichten?")},
        text={Text("Die bestehende Ausbildung bleibt erhalten. Pflichtauswahlen können danach ausdrücklich geprüft werden.")},
        confirmButton={TextButton({
            // The existing object is copied, so paid skills and other fields stay. Only the
            // version and a fresh selection with empty choices are added.
            change(
                JSONObject(o.toString())
                    .put("version",2)
                    .put("species_selection",JSONObject()
                        .put("rule_version",speciesRule)
                        .put("species",species)
                        .put("choices",JSONObject()))
            )
            // The dialog closes only after change has been called with the new object.
            confirm=false
        }){Text("Einrichten")}},
        dismissButton={TextButton({confirm=false}){Text("Abbrechen")}}
    )
}
