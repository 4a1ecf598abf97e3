/*
 * Turns a server JSON response into a ResourceView with version, generation, four-entry maximum
 * and remaining lists, turn and rest details, and builds a confirmed action command from such a
 * view. The command sends the view's version and generation as expected values, so it needs a
 * freshly parsed view.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

object ResourceParser {
    /**
     * Returns a fixed notice when no combat basis is sent; the spell line appears only when
     * spell_save_dc_base is not null.
     */
    fun basis(o:JSONObject?)=if(o==null)"Masterregel-Basiswerte noch nicht vom Server geliefert." else
        "PB ${o.getInt("proficiency")} · CON-Modifikator ${o.getInt("constitution_modifier")}" +
        (if(o.isNull("spell_save_dc_base")) "" else "\nZauberangriff-Basis: ${o.getInt("spell_attack_base")} · Zauber-SG-Basis: ${o.getInt("spell_save_dc_base")}") +
        "\nOhne Ausrüstungs-/sonstige Boni. Keine automatische Treffer-, Ziel- oder Rettungswurfauflösung."
    fun parse(raw:String): ResourceView {
        val o=JSONObject(raw); val r=o.getJSONObject("resources")
        // A missing key or failed require throws, so malformed input never yields a partial view.
        val v=o.getInt("version"); require(v>0)
        val gen=if(o.isNull("generation"))null else CopyParser.id(o.getString("generation"))
        val manage=o.getBoolean("can_manage")
        fun nums(k:String): List<Int> { val a=r.getJSONArray(k); require(a.length()==4); return List(4){i->a.getInt(i).also{require(it in 0..8)}} }
        val max=nums("maximum"); val rem=if(r.isNull("remaining"))null else nums("remaining"); val blocked=if(r.isNull("blocked_reason"))null else r.getString("blocked_reason")
        val turn=o.getJSONObject("state").getInt("turn"); require(turn>=0)
        val combat=basis(o.optJSONObject("combat_basis")); val stateFormula=!o.getJSONObject("state").isNull("formula")
        val short=o.optJSONObject("short_rest_information")
        val formula=short?.optString("formula","Nicht festgelegt") ?: "Nicht festgelegt"
        val hp=o.optJSONObject("recorded_hp")?.let{"${it.getInt("current")} / ${it.getInt("maximum")} TP"} ?: "Nicht vom Server geliefert"
        // True only when automatic_healing and automatic_rolls are both present and false; a
        // missing short_rest_information object gives false.
        val constrained=short?.let{it.has("automatic_healing") && !it.getBoolean("automatic_healing") && it.has("automatic_rolls") && !it.getBoolean("automatic_rolls")} ?: false
        return ResourceView(v,gen,manage,max,rem,blocked,turn,combat,stateFormula,formula,hp,constrained)
    }
    fun command(view:ResourceView,action:String,requestId:String)=run{
        // Rejects views without manage rights or a generation, and unknown actions; short_rest
        // also needs manualHealing.
        require(view.canManage && view.generation!=null && action in listOf("long_rest","short_rest","new_turn","interrupt_formula")); require(action!="short_rest" || view.manualHealing)
        JSONObject().put("request_id",CopyParser.id(requestId)).put("expected_version",view.version).put("expected_generation",view.generation).put("action",action).put("confirmed",true).toString()
    }
}
