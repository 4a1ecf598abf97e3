/*
 * Shows and changes the usage counter of one inventory entry through a single call function that
 * takes a route and an optional JSON body and returns the response text. The usage block in the
 * item snapshot decides whether any controls appear. The remaining count, the version and the open
 * requests come only from the state loaded from /item-usage. Each change is built as a path and
 * body, parked in pending, confirmed in an AlertDialog and then sent by itemUsageRequest, which
 * updates message, uncertain and serverState. busy keeps loads and writes from overlapping, and
 * uncertain hides every action until a later load or request clears it.
 */
package tech.briteno.solaryscharackters

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * An unrecognised action code shows as a prompt to reload instead of the raw code.
 */
fun usageActionLabel(action:String):String=when(action){"recharge"->"Wiederaufladung";"use"->"Eine Nutzung";"initialize"->"Anfangsstand erfassen";"activate_next"->"Nächstes Stück aktivieren";else->"Unbekannte Aktion – neu laden"}

// The usage block sits either directly in the snapshot or inside its payload.
fun usageDefinition(snapshot:String?):JSONObject?=snapshot?.let{val root=JSONObject(it);(root.optJSONObject("payload")?:root).optJSONObject("usage")}

/**
 * A snapshot without a usage block draws nothing. call gets a route plus an optional JSON body.
 * onChanged lets the caller refresh its own data after a change reached the server.
 */
@Composable internal fun ItemUsage(entry: String, snapshot: String?, call:suspend(String,String?)->String, onChanged:()->Unit){val usage=usageDefinition(snapshot)?:return
    // Only "no" and "manual_rule" refill modes get usage controls.
    if(usage.optString("refill") !in setOf("no","manual_rule")){BritenoPanel{Text("Nutzungsfähiges Item. Wiederaufladung liegt nicht im Gegenstand, sondern in nachgewiesenen Quellen; beim Hinzufügen wurde kein Nutzungsstand erfunden.")};return}
    // State is keyed by entry, so it resets when the entry changes. Input text and flags survive
    // recreation; the loaded state and pending dialog do not.
    val open=remember(entry){mutableStateOf(false)};val serverState=remember(entry){mutableStateOf<JSONObject?>(null)};val busy=remember(entry){mutableStateOf(false)};val uncertain=rememberSaveable(entry){mutableStateOf(false)};val rechargeConfirmed=rememberSaveable(entry){mutableStateOf(false)};val captured=rememberSaveable(entry){mutableStateOf("")};val reason=rememberSaveable(entry){mutableStateOf("")};val message=remember(entry){mutableStateOf<String?>(null)};val pending=remember(entry){mutableStateOf<Pair<String,JSONObject>?>(null)};val scope=rememberCoroutineScope()
    // A load starts only when the panel opens.
    BritenoPanel{OutlinedButton({open.value=!open.value;if(open.value)itemUsageLoad(scope,busy,call,serverState,uncertain,rechargeConfirmed,message)},enabled=!busy.value){Text(if(open.value)"Nutzungen schließen" else "Nutzungen / Aufladungen")}
    // capacity is read as required. unit and rule are optional and show as empty text when absent.
    // The hint text differs between the "no" refill mode, where a piece is used up, and
    // "manual_rule", where it stays.
    if(open.value){Text("Kapazität je Gegenstand: ${usage.getInt("capacity")} ${usage.optString("unit")}");Text("${usage.optString("rule")}\nKeine automatische Heilung oder Kampfwirkung.");Text(if(usage.optString("refill")=="no")"Letzte Aufladung: Genau ein Stück wird verbraucht. Nächstes Stück nur ausdrücklich aktivieren; Historie bleibt erhalten." else "Bei null Ladungen bleibt das Stück erhalten. Wiederaufladung nur nach Bestätigung seiner Voraussetzungen; keine automatische Rastauffüllung.")
    // message holds the text of the last load or write. The uncertain notice stays until a
    // successful load or request resets the flag.
    if(busy.value)LinearProgressIndicator();message.value?.let{Text(it)};if(uncertain.value)Text("Ergebnis unklar. Vor weiteren Aktionen den Serverstand prüfen.")
    // A manual reload goes through the same itemUsageLoad as opening the panel. On success it also
    // clears uncertain and the recharge tick.
    TextButton({itemUsageLoad(scope,busy,call,serverState,uncertain,rechargeConfirmed,message)},enabled=!busy.value){Text("Serverstand laden")}
    // Actions stay hidden until the server state is loaded and no result is in doubt. With no
    // stored state for this entry, the expected version is 0.
    val server=serverState.value;if(server==null||uncertain.value)return@BritenoPanel;val states=server.getJSONArray("states");val stored=(0 until states.length()).map{states.getJSONObject(it)}.firstOrNull{it.getString("entry_id")==entry};val mayConfirm=server.getBoolean("can_confirm");val expectedVersion=stored?.getInt("version") ?: 0
    // The remaining count is shown against the capacity stored in the server row, not the capacity
    // from the snapshot.
    Text(if(stored==null)"Nutzungsstand noch nicht ausdrücklich erfasst." else "Verbleibend: ${stored.getInt("remaining")} / ${stored.getInt("capacity")}")
    // The reason is capped at 1000 characters.
    ForgeField("Begründung",reason.value,!busy.value){reason.value=it.take(1000)}
    // Initial capture is offered once, only with confirm rights and no stored state. initial!!
    // holds because the button is enabled only for a count in 0..capacity, e.g. 0 to 3 for
    // capacity 3.
    if(stored==null&&mayConfirm){ForgeField("Tatsächlich vorhandene Aufladungen",captured.value,!busy.value,true){captured.value=it};val initial=captured.value.toIntOrNull();Button({pending.value="/inventory/$entry/usage" to JSONObject().put("request_id",UUID.randomUUID().toString()).put("action","initialize").put("expected_version",0).put("initial_uses",initial!!).put("confirm",true).put("reason",reason.value)},enabled=!busy.value&&reason.value.isNotBlank()&&initial!=null&&initial in 0..usage.getInt("capacity")){Text("Nutzungsstand einmalig übernehmen")}}
    // nextUnit applies to exhausted single-use pieces; recharge applies to manual_rule pieces
    // below capacity.
    val nextUnit=stored?.optBoolean("exhausted")==true&&usage.optString("refill")=="no";val recharge=stored!=null&&usage.optString("refill")=="manual_rule"&&stored.getInt("remaining")<usage.getInt("capacity")
    // captured is the same field as the initial count. A recharge must be ticked and must rise
    // above the remaining count: with remaining 1 and capacity 3, only 2 or 3 pass. stored!! holds
    // because recharge implies a stored state. Without confirm rights, the same body goes out as a
    // request.
    if(nextUnit||recharge){ForgeField("Tatsächlicher neuer Ladungsstand",captured.value,!busy.value,true){captured.value=it};if(recharge){Checkbox(rechargeConfirmed.value,{rechargeConfirmed.value=it},Modifier.semantics(mergeDescendants=false){contentDescription="Itembezogene Wiederaufladungsvoraussetzungen ausdrücklich bestätigt"},enabled=!busy.value);Text("Itembezogene Voraussetzungen der Wiederaufladung geprüft und erfüllt")};val initial=captured.value.toIntOrNull();val valid=initial!=null&&initial in 0..usage.getInt("capacity")&&(!recharge||rechargeConfirmed.value&&initial>stored!!.getInt("remaining"));Button({pending.value="/inventory/$entry/usage" to JSONObject().put("request_id",UUID.randomUUID().toString()).put("action",if(nextUnit)"activate_next" else "recharge").put("expected_version",expectedVersion).put("initial_uses",initial).put("confirm",true).put("confirm_item_requirements",rechargeConfirmed.value).put("reason",reason.value)},enabled=!busy.value&&reason.value.isNotBlank()&&valid){Text((if(mayConfirm)"Bestätigen: " else "Beantragen: ")+(if(nextUnit)"Nächstes Stück aktivieren" else "Wiederaufladung"))}}
    // "use" is offered only while the stored row has remaining above 0 and is not exhausted.
    // Unlike the other actions it sends no count, only the expected version taken from the stored
    // row, e.g. 4 when the row holds version 4. Without confirm rights the label reads as a
    // request, but the body is identical.
    if(stored!=null&&stored.getInt("remaining")>0&&!stored.getBoolean("exhausted"))Button({pending.value="/inventory/$entry/usage" to JSONObject().put("request_id",UUID.randomUUID().toString()).put("action","use").put("expected_version",expectedVersion).put("confirm",true).put("reason",reason.value)},enabled=!busy.value&&reason.value.isNotBlank()){Text(if(mayConfirm)"Eine Nutzung bestätigen" else "Eine Nutzung beantragen")}
    // Any status other than pending or executed shows as rejected.
    val requests=server.getJSONArray("requests");for(index in 0 until requests.length()){val request=requests.getJSONObject(index);if(request.getString("entry_id")!=entry)continue;val status=request.getString("status");Text(when(status){"pending"->"Änderung beantragt · DM-Bestätigung ausstehend";"executed"->"Ausgeführt";else->"Abgelehnt · keine Wirkung"})
        // Decisions are shown only to users who may confirm, and only for pending requests.
        // rechargeConfirmed is one flag shared by every row and the own recharge checkbox.
        // Approving a recharge needs it ticked; rejecting needs only a reason.
        if(mayConfirm&&request.getString("status")=="pending"){val recharge=request.getJSONObject("payload").optString("action")=="recharge";val action=request.getJSONObject("payload").optString("action");Text("Aktion: ${usageActionLabel(action)} · Stand: ${request.getJSONObject("payload").optString("initial_uses","—")}");if(recharge){Checkbox(rechargeConfirmed.value,{rechargeConfirmed.value=it},Modifier.semantics(mergeDescendants=false){contentDescription="Itembezogene Wiederaufladungsvoraussetzungen ausdrücklich bestätigt"},enabled=!busy.value);Text("DM: Itemvoraussetzungen für diesen Antrag ausdrücklich geprüft")};listOf(true,false).forEach{approve->OutlinedButton({pending.value="/item-usage/${request.getString("id")}/decision" to JSONObject().put("approve",approve).put("confirm_item_requirements",rechargeConfirmed.value).put("confirm",true).put("reason",reason.value)},enabled=!busy.value&&reason.value.isNotBlank()&&(!approve||!recharge||rechargeConfirmed.value)){Text(if(approve)"DM: Antrag genehmigen" else "DM: Ablehnen")}}
    }
    }
    }
    }
    // uncertain is set before the request starts, so if it never finishes, the action buttons stay
    // hidden until a load succeeds. The dialog cannot be dismissed while busy. Its body is the one
    // built when the action button was tapped, so its request_id stays fixed across the
    // confirmation.
    pending.value?.let{(path,body)->AlertDialog({if(!busy.value)pending.value=null},{TextButton({if(!busy.value){pending.value=null;busy.value=true;uncertain.value=true;scope.launch{itemUsageRequest(call,path,body,onChanged,serverState,uncertain,rechargeConfirmed,message,busy)}}}){Text("Bestätigen")}},dismissButton={TextButton({pending.value=null},enabled=!busy.value){Text("Abbrechen")}},title={Text("Nutzungsänderung prüfen")},text={Text("${body.getString("reason")}\n${when{body.optString("action")=="initialize"->"Der vorhandene Nutzungsstand wird einmalig erfasst. Keine Nutzung und keine automatische Auffüllung.";body.optString("action") in setOf("activate_next","recharge")->"Ausdrücklich erfasster Ladungsstand: ${body.getInt("initial_uses")}. Kein Verbrauch und keine automatische Wirkung.";body.has("approve")&&!body.getBoolean("approve")->"Antrag ablehnen. Es wird nichts verbraucht.";else->"Die angezeigte Nutzungsaktion wird bestätigt. Einmalige Stücke werden bei letzter Ladung verbraucht; wiederaufladbare Stücke bleiben erhalten. Keine automatische Regelwirkung."}}")})}}
/**
 * A second load is ignored while busy. Cancellation is rethrown so the coroutine stops. Any other
 * failure clears serverState, which hides all actions.
 */
private fun itemUsageLoad(scope:CoroutineScope,busy:MutableState<Boolean>,call:suspend(String,String?)->String,serverState:MutableState<JSONObject?>,uncertain:MutableState<Boolean>,rechargeConfirmed:MutableState<Boolean>,message:MutableState<String?>){if(busy.value)return;busy.value=true;scope.launch{try{serverState.value=JSONObject(call("/item-usage",null));uncertain.value=false;rechargeConfirmed.value=false;message.value=null}catch(error:CancellationException){throw error}catch(error:Exception){serverState.value=null;message.value="Nutzungsstand nicht verfügbar. Verbindung und Berechtigung prüfen."}finally{busy.value=false}}}
/**
 * changed turns true once the server has answered. A failure after that point, such as unreadable
 * JSON, may follow an applied change, so uncertain stays set; a failure before it shows the error
 * text and clears uncertain. The state is reloaded only when the response reports executed.
 */
private suspend fun itemUsageRequest(call:suspend(String,String?)->String,path:String,body:JSONObject,onChanged:()->Unit,serverState:MutableState<JSONObject?>,uncertain:MutableState<Boolean>,rechargeConfirmed:MutableState<Boolean>,message:MutableState<String?>,busy:MutableState<Boolean>){var changed=false;try{val result=call(path,body.toString());changed=true;val reply=JSONObject(result);message.value=reply.getString("message");if(reply.optBoolean("executed"))serverState.value=JSONObject(call("/item-usage",null));uncertain.value=false;rechargeConfirmed.value=false}catch(error:CancellationException){throw error}catch(error:Exception){message.value=if(changed)"Ergebnis unklar. Vor weiteren Aktionen Stand neu laden." else error.message;uncertain.value=changed}finally{busy.value=false};if(changed)onChanged()}

/**
 * Posts one usage change and then reloads the usage state.
 */
private class ItemUsageSubmit(
    private val call: suspend (String, String?) -> String,
    private val path: String,
    private val body: JSONObject,
    private val onChanged: () -> Unit,
    private val server: MutableState<JSONObject?>,
    private val uncertain: MutableState<Boolean>,
    private val requirements: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The post and the reload run one after the other in the calling coroutine. A failure in
     * either lands in the same catch, so a failed reload after a successful post is reported the
     * same way as a failed post.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The reply is ignored; server is refilled from "/item-usage" afterwards instead.
            call(path, body.toString())
            // This is reached only after the post returned, and it replaces the whole server
            // state.
            server.value = JSONObject(call("/item-usage", null))
            // uncertain and requirements are reset only when both calls succeeded. On failure they
            // keep their previous values.
            uncertain.value = false
            requirements.value = false
            // onChanged runs only after both calls succeeded. itemUsageRequest, by contrast, calls
            // it whenever the server has answered.
            onChanged()
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation end the coroutine instead of being shown as an unclear
            // result.
            throw e
        } catch (_: Exception) {
            // A null server state counts as not loaded, so the actions that depend on it stay
            // hidden until a new load.
            server.value = null
            message.value = "Ergebnis nicht sicher bestätigt. Serverstand prüfen; nicht blind wiederholen."
        } finally {
            // busy is released on every path, including cancellation.
            busy.value = false
        }
    }
}
