/*
 * Lists the user's login sessions from the server and ends one of them or all. load fetches
 * /auth/sessions into rows, and revoke calls the single-session or revoke-all endpoint. Both read
 * the token anew on each call and share busy and message. A confirmation dialog driven by confirm
 * stands between every revoke button and its request. logout runs after a 401, or when the ended
 * session is this device's own.
 */
package tech.briteno.solaryscharackters

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * token returns the current access token or null, and what logout does is left to the caller. Each
 * row is read for id, device_name, expires_at and current. expires_at goes through
 * SessionDate.display, so a non-ISO value appears unchanged. revoke checks current in rows before
 * clearing them, so whether it logs out depends on the last loaded list.
 */
@Composable
fun SessionsPanel(token:()->String?, logout:()->Unit){
 // confirm holds either a session id or "all" for revoke-all, and null means no dialog.
 val scope=rememberCoroutineScope(); val rows=remember{mutableStateOf<List<JSONObject>>(emptyList())}; val busy=remember{mutableStateOf(false)}; val message=remember{mutableStateOf<String?>(null)}; val confirm=remember{mutableStateOf<String?>(null)}
 // Remembered, so recomposition keeps one client.
 val api=remember{BritenoApi()}
 // The busy flag drops a second tap while a request is running, and a missing token does nothing.
 // A failed load clears the list so old sessions are not shown as current, and a 401 also logs
 // out.
 fun load(){ if(busy.value)return; val t=token()?:return; busy.value=true; scope.launch{ try{ val a=JSONArray(api.itemRequest("/auth/sessions",t)); rows.value=List(a.length()){a.getJSONObject(it)}; message.value=null }catch(e:Exception){ rows.value=emptyList(); message.value="Sitzungen nicht geladen. Verbindung prüfen."; if(e is ApiException&&e.status==401)logout() }finally{busy.value=false} } }
 // Ending all sessions or the current one also ends this login locally.
 fun revoke(id:String){ if(busy.value)return; val t=token()?:return; busy.value=true; scope.launch{ try{ api.itemRequest(if(id=="all")"/auth/sessions/revoke-all" else "/auth/sessions/$id",t,method=if(id=="all")"POST" else "DELETE"); if(id=="all"||rows.value.any{it.getString("id")==id&&it.getBoolean("current")})logout(); rows.value=emptyList(); message.value="Abmeldung bestätigt. Übersicht neu laden." }catch(e:Exception){ rows.value=emptyList(); message.value="Ergebnis unklar oder Sitzung abgelaufen. Serverzustand erneut laden; nicht blind wiederholen."; if(e is ApiException&&e.status==401)logout() }finally{busy.value=false} } }
 // After any revoke the list stays empty until the user loads it again.
 BritenoPanel{ Text("Angemeldete Geräte",style=MaterialTheme.typography.titleMedium); Text("Gerätenamen sind Hinweise, kein Identitätsnachweis. Nur deine eigenen Sitzungen."); TextButton(onClick=::load,enabled=!busy.value){Text(if(busy.value)"Bitte warten …" else "Sitzungen laden")}; message.value?.let{Text(it)}; rows.value.forEach{ Text(it.getString("device_name") + if(it.getBoolean("current")) " · dieses Gerät" else ""); Text("Gültig bis ${SessionDate.display(it.getString("expires_at"))}"); TextButton(onClick={confirm.value=it.getString("id")},enabled=!busy.value){Text(if(it.getBoolean("current"))"Dieses Gerät abmelden" else "Gerät abmelden")} }; OutlinedButton(onClick={confirm.value="all"},enabled=!busy.value){Text("Alle deine Sitzungen abmelden") }}
 // The dialog clears confirm before revoke runs, so it closes at once and cannot fire twice for
 // one choice.
 confirm.value?.let{ AlertDialog(onDismissRequest={confirm.value=null}, confirmButton={TextButton(onClick={confirm.value=null;revoke(it)}){Text("Abmelden")}}, dismissButton={TextButton(onClick={confirm.value=null}){Text("Abbrechen")}}, title={Text("Sitzung beenden?")}, text={Text(if(it=="all")"Alle Sitzungen einschließlich dieser Anmeldung werden beendet." else "Die gewählte Gerätesitzung wird serverseitig beendet.")}) }
}
