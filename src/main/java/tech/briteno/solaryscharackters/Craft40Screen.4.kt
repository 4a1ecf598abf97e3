package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.json.JSONObject
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.muted

@Composable private fun ColumnScope.professionSection(current: String,d: JSONObject,bonus:Int,pb:Int,canWrite:Boolean,t: CraftTarget,professionDelegate: MutableState<String>,pendingDelegate: MutableState<Pair<String, JSONObject>>) {
    var profession by professionDelegate
    var pending by pendingDelegate
    Text("Beruf: ${current.ifBlank{"Noch nicht gewählt"}}", style=MaterialTheme.typography.titleLarge)
    // Rank indexes this three-entry list, so only 0 to 2 are valid; any other value throws. A
    // missing rank shows "Auszubildender".
    Text("${listOf("Auszubildender","Geselle","Meister")[d.optInt("rank",0)]} · Bonus +$bonus")
    Text("Probe: 1W20 + $pb + $bonus", color=ice)
    // The profession can only be picked while none is set yet
    if(current.isBlank()&&canWrite){
        craftProfessions.forEach { name -> fun selectProfession(){ profession=name }; TextButton(::selectProfession) { Text("${if(profession==name)"✓ " else ""}$name") } }
        fun confirmProfession(){
        val b=JSONObject().put("profession",profession).put("confirm",true)
        // Only campaign copies send the current copy_version; getInt throws if it is absent.
        if(t.campaign!=null) b.put("expected_version",d.getInt("copy_version"))
        // This only queues the path and body as a pair; the request is not sent here.
        pending="/profession" to b
    }
        // Stays disabled until a listed profession is picked, including when it is blank at first.
        Button(::confirmProfession,enabled=profession in craftProfessions){Text("Beruf endgültig festlegen")}
        Text("Bestehende Originale und Kampagnenkopien werden getrennt festgelegt. Kein späterer Wechsel.",color=muted)
    }
}

@Composable private fun ColumnScope.progressSection(p: JSONObject) {
    Text("Berufsfortschritt", style = MaterialTheme.typography.titleMedium)
    Text("Abgeschlossene Projekte: ${p.optInt("completed")} · Qualifiziert: ${p.optInt("qualifying_total")}")
    // Rank 2 is the last entry in the rank list, so no next-rank progress is shown there.
    if(p.optInt("rank")<2) {
        Text("Nächster Rang: ${p.optInt("counted_for_next_rank")}/${p.optInt("required_projects")} anrechenbare Projekte · ${p.optInt("categories")}/${p.optInt("required_categories")} Kategorien")
        if(p.optInt("required_dc12")>0) Text("DC mindestens 12: ${p.optInt("dc12_projects")}/${p.optInt("required_dc12")}")
        Text("Höchstens ${p.optInt("identical_project_cap")} gleiche Grundprojekte. ${if(p.optInt("rank")==1)"Weitere Projekte ab DC 19." else ""}",color=muted)
    }
}

@Composable private fun referenceNote(ref: JSONObject) { Text(ref.getString("reference_text")); Text("Materialtexte sind keine automatische Wirkung. Wirtschaftswerte sind Richtwerte.",color=muted) }

@Composable private fun ColumnScope.recipeSection(recipes: List<JSONObject>, recipeIdDelegate: MutableState<String>) {
    var recipeId by recipeIdDelegate
    Text("Grundprojekt", style = MaterialTheme.typography.titleLarge)
    recipes.forEach { r -> fun selectRecipe(){ recipeId=r.getString("id") }; TextButton(::selectRecipe) { Text("${if(recipeId==r.getString("id"))"✓ " else ""}${r.getString("name")}") } }
}

@Composable private fun ColumnScope.requirementsSection(r: JSONObject) {
    Text(r.getString("requirements"))
    Text("Basis-DC ${r.getInt("base_dc")} · ${r.getString("time")} · ${r.getString("workshop")}")
    // A missing execution_supported flag reads as false, so the reference-only note appears.
    if (!r.optBoolean("execution_supported")) Text("Nur Referenz: Rohverarbeitung/Teilmenge noch nicht buchbar.", color = ice)
}
