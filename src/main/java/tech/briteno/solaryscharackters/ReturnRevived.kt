/*
 * Shows whether a revived character may return as the active one, and submits that choice. The
 * server check is fetched with call(null) into v, and the confirmation dialog sends a
 * returnPayload string through the same call. busy gates every button and the dialog dismissal
 * while a request runs. confirm and discard drive two stacked dialogs, and reason holds the typed
 * justification between them. After a submission, whether it succeeds or fails, confirm closes and
 * the check is reloaded; only success also runs changed.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Throws IllegalArgumentException unless "allowed" is true and the trimmed reason is 1–2000
 * characters. A missing version or previous_* field throws JSONException. The reason is sent
 * trimmed.
 */
fun returnPayload(v: JSONObject, reason: String, key: String) =
    require(v.getBoolean("allowed") && reason.trim().length in 1..2000)
        .let {
            // request_id is the caller's key. expected_version is the check's own version field
            // rather than the composable's version parameter, and confirm is always true.
            JSONObject().put("request_id", key).put("expected_version", v.getInt("version"))
                .put("previous_copy_id", v.getString("previous_copy_id"))
                .put("previous_version", v.getInt("previous_version")).put("confirm", true)
                .put("reason", reason.trim()).toString()
        }

/**
 * version only keys the reload effect. call takes null to fetch the check and a JSON string to
 * submit.
 */
@Composable
fun ReturnRevived(version:Int,call:suspend(String?)->String,changed:()->Unit){
 // Holds the last loaded check. It is null before the first load completes and after a failed
 // load, when only the message and the reload button show.
 val v=remember{mutableStateOf<JSONObject?>(null)}
 // True while a load or submission runs. It disables the buttons and makes close a no-op.
 val busy=remember{mutableStateOf(false)}
 val confirm=remember{mutableStateOf(false)}
 val discard=remember{mutableStateOf(false)}
 // Kept when the discard prompt is answered with Weiter prüfen, and cleared only by Auswahl
 // verwerfen.
 val reason=remember{mutableStateOf("")}
 val message=remember{mutableStateOf<String?>(null)}
 // Coroutines launched here are cancelled when the composable leaves. load and the submission
 // rethrow CancellationException, so a cancellation never sets a failure message.
 val scope=rememberCoroutineScope()
 // Fetches the current return check from the server (call with null body)
 suspend fun load(){busy.value=true;try{v.value=JSONObject(call(null));message.value=null}catch(e:CancellationException){throw e}catch(_:Exception){v.value=null;message.value="Rückkehr konnte nicht geprüft werden. Serverstand neu laden."}finally{busy.value=false}}
 // Back or outside taps never close the confirmation while a request runs, and otherwise open the
 // discard prompt instead.
 fun close(){if(!busy.value)discard.value=true}
 // Reloads whenever version changes.
 LaunchedEffect(version){load()}
 BritenoPanel{
  Text("Rückkehr nach Wiederbelebung",style=MaterialTheme.typography.titleLarge)
  message.value?.let{Text(it)}
  if(busy.value)LinearProgressIndicator(Modifier.fillMaxWidth())
  // The button appears only when allowed is true. It only opens the dialog, and the payload is
  // built there from the same v.
  v.value?.let{x->if(x.getBoolean("allowed")){Text("${x.getString("name")} kann nach ausdrücklicher DM-Bestätigung ${x.getString("previous_name")} als aktiven Charakter ablösen. Beide Kopien, Inventare und Historien bleiben erhalten.");OutlinedButton({confirm.value=true},enabled=!busy.value){Text("Prüfen und mit DM verbinden")}}else Text("Aktuell keine zulässige Rückkehr. Kein allgemeiner freier Charakterwechsel.")}
  // Disabled while busy, so a manual reload never overlaps a load or submission started from a
  // button here.
  TextButton({scope.launch{load()}},enabled=!busy.value){Text("Prüfungsstand neu laden")}
 }
 // The button is enabled only when the check allows it and the trimmed reason is 1–2000
 // characters, so the require in returnPayload holds here. busy is set before launch so a second
 // tap cannot send twice. Each tap makes a new request_id. After a failure the code reloads and
 // tells the user, rather than resending.
 if(confirm.value)AlertDialog(onDismissRequest=::close,confirmButton={TextButton({val x=v.value?:return@TextButton;val r=returnPayload(x,reason.value,UUID.randomUUID().toString());busy.value=true;scope.launch{try{call(r);confirm.value=false;load();changed()}catch(e:CancellationException){throw e}catch(_:Exception){confirm.value=false;load();message.value="Ergebnis anhand des neu geladenen Serverstands prüfen. Keine automatische Wiederholung."}finally{busy.value=false}}},enabled=!busy.value&&v.value?.optBoolean("allowed")==true&&reason.value.trim().length in 1..2000){Text("Kopie jetzt anlegen")}},dismissButton={TextButton({discard.value=true},enabled=!busy.value){Text("Schließen")}},title={Text("Rückkehr bestätigen?")},text={Column(Modifier.verticalScroll(rememberScrollState())){Text("${v.value?.optString("name")} wird aktiv; ${v.value?.optString("previous_name")} bleibt lebend erhalten, aber nicht aktiv zugewiesen. Keine Übertragung oder Löschung von Gegenständen, Werten oder Todeshistorie.");OutlinedTextField(reason.value,{reason.value=it},enabled=!busy.value,label={Text("Begründung")})}})
 // Discarding closes both dialogs and clears the reason; "Weiter prüfen" returns to the
 // confirmation.
 if(discard.value)AlertDialog(onDismissRequest={discard.value=false},confirmButton={TextButton({discard.value=false;confirm.value=false;reason.value=""}){Text("Auswahl verwerfen")}},dismissButton={TextButton({discard.value=false}){Text("Weiter prüfen")}},title={Text("Rückkehr verwerfen?")},text={Text("Inhalte werden nicht gespeichert oder übertragen.")})
}
