/*
 * Runs the account screen's sensitive operations and publishes each outcome as a new AccountState
 * on state. submit validates input, builds a field map and calls the repository on the given
 * scope. A generation counter is bumped by every reset, so results still in flight are dropped. An
 * uncertain outcome blocks further submits until open or clear starts a fresh state.
 */
package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class AccountController(
  private val scope:CoroutineScope,
  private val api:AccountRepository,
  private val token:()->String?,
  private val endSession:()->Unit
){
  // Bumped on every state reset so that late results of older requests are ignored.
  private var generation=0
  private val mutable=MutableStateFlow(AccountState())
  val state:StateFlow<AccountState> =mutable.asStateFlow()
  /**
   * Gets the same token supplier and session-ending callback; clear resets it together with this
   * state.
   */
  val admin:AdminController=AdminController(scope,AdminApi(),token,endSession)
  fun open(){
    // Bumping first drops any result still in flight; signedIn only reflects whether a token
    // exists right now.
    generation++
    mutable.value=AccountState(visible=true,signedIn=token()!=null)
  }
  fun clear(){
    admin.clear()
    generation++
    mutable.value=AccountState()
  }
  fun onBackground(){
    // An interrupted request may or may not have reached the server, so its late result is dropped
    // and uncertain makes submit refuse until open or clear.
    if(mutable.value.busy){
      generation++
      mutable.value=mutable.value.copy(busy=false,message="Ergebnis nach Unterbrechung unklar. Bitte erneut anmelden.",uncertain=true)
    }
    hideSecrets()
  }
  /**
   * Removes one-time codes and their expiry from the published state; onBackground and route
   * disposal both call it.
   */
  fun hideSecrets(){mutable.value=mutable.value.copy(codes=emptyList(),expires="")}
  fun submit(operation:String,current:String="",password:String="",confirmation:String="",username:String="",code:String="",confirmed:Boolean=false){
    val s=mutable.value
    // Calls while busy or uncertain, and unlisted operations, are ignored without any message.
    if(s.busy||s.uncertain||operation !in listOf("password/change","recovery/codes","recovery/reset","account/deletion-request","support/cases","support/complete","admin/status","admin/deactivate"))return
    val recovery=operation=="recovery/reset"||operation=="support/complete";val support=operation=="support/cases";val adminOperation=operation.startsWith("admin/")
    val session=token()
    // Only recovery and support operations may run without a session; any other call without a
    // token resets the whole screen.
    if(!recovery&&!support&&session==null){clear();return}
    // Rules run in order and the first match becomes the message. Length counts code points, so 15
    // emoji pass although their UTF-16 length is 30. Support needs only a username; recovery also
    // needs a code.
    val error=when{
      !recovery&&!support&&!adminOperation&&current.isEmpty()->"Bitte bestätige dein aktuelles Passwort."
      (recovery||operation=="password/change")&&password.codePointCount(0,password.length) !in 15..200->"Neues Passwort: 15–200 Zeichen."
      (recovery||operation=="password/change")&&password!=confirmation->"Die Passwörter stimmen nicht überein."
      (recovery||support)&&(username.isBlank()||!support&&code.isBlank())->"Benutzername und gültiger Wiederherstellungsnachweis erforderlich."
      operation=="account/deletion-request"&&!confirmed->"Bitte die Kontosperre ausdrücklich bestätigen."
      else->null
    }
    // Nothing is sent and the generation stays unchanged.
    if(error!=null){mutable.value=s.copy(message=error);return}
    // Keeps insertion order, so fields reach the repository in the order they are added.
    val fields=LinkedHashMap<String,Any>()
    if(recovery||support)fields["username"]=username.trim()
    // support/complete sends its proof as secret, recovery/reset as code; usernames and codes are
    // trimmed, passwords never.
    if(recovery)fields[if(operation=="support/complete")"secret" else "code"]=code.trim()
    if(!recovery&&!support&&!adminOperation)fields["current_password"]=current
    if(recovery||operation=="password/change"){fields["new_password"]=password;fields["confirmation"]=confirmation}
    if(operation=="account/deletion-request")fields["confirm"]=true
    // The launched work captures this value and compares it after the call.
    val operationGeneration=++generation
    // busy blocks new submits; old codes are cleared before new ones can arrive.
    mutable.value=s.copy(busy=true,codes=emptyList(),message=null)
    scope.launch {
      // Cancellation is rethrown so the coroutine stops instead of being shown as an unclear
      // result.
      try{
        val body=api.submit(operation,session,fields)
        // Results are built from the snapshot s taken at submit time, not from the current state.
        if(operationGeneration!=generation)return@launch
        if(adminOperation){val j=JSONObject(body);mutable.value=s.copy(busy=false,adminInfo=when(operation){
          "admin/deactivate"->"Admin-Modus beendet."
          else->with(j){if(optBoolean("active"))"Admin-Modus aktiv bis ${optString("expires_at")}." else if(optBoolean("eligible"))"Serverseitig berechtigt. Sichere Passkey-Aktivierung noch nicht verfügbar; privilegierte Aktionen bleiben gesperrt." else "Für dieses Konto ist keine globale Administrationsberechtigung hinterlegt."}})}
        else if(support)mutable.value=s.copy(busy=false,message="Supportfall aufgenommen. Der Betreiber muss deine Identität über einen bereits vor dem Fall bekannten Kontaktweg persönlich prüfen. Eine neu angegebene Nummer oder Discord-Identität reicht nicht aus.")
        else if(operation=="recovery/codes"){val j=JSONObject(body);val a=j.getJSONArray("codes");val codes=(0 until a.length()).map(a::getString);check(codes.size==8&&codes.none(String::isBlank));mutable.value=AccountState(visible=true,signedIn=true,codes=codes,expires=j.getString("expires_at"),message="Nur jetzt sichtbar. Sicher außerhalb der App aufbewahren. Alte Codes sind ungültig.")}
        else{endSession();mutable.value=AccountState(visible=true,message=if(operation=="account/deletion-request")"Löschanfrage erfasst. Das Konto ist gesperrt. Die endgültige Datenlöschung ist noch nicht abgeschlossen." else "Passwort geändert. Alle bisherigen Sitzungen sind beendet. Bitte erneut anmelden.")}
      }catch(ex:CancellationException){throw ex}
      catch(ex:Exception){
          // A stale failure is dropped just like a stale success.
          if(operationGeneration!=generation)return@launch
          // 401 ends the session. 400, 403, 409, 422 and 429 are definite refusals. Any other
          // failure sets uncertain. That includes a failed check on the codes, which needs exactly
          // 8 non-blank ones, and a JSON error, since both have no status.
          val status=(ex as? ApiException)?.status;if(status==401){endSession();mutable.value=AccountState(visible=true,message="Sitzung ungültig. Bitte erneut anmelden.")}else{val definite=status in listOf(400,403,409,422,429);val message=when(status){400->"Wiederherstellung nicht möglich. Prüfe die Angaben oder versuche es später erneut.";403->"Erneute Passwortprüfung fehlgeschlagen.";422->"Angaben abgelehnt. Prüfe Passwortlänge, Bestätigung und Passwortsicherheit.";429->"Zu viele Versuche. Bitte später erneut versuchen.";409->"Kontozustand geändert. Bitte erneut anmelden.";else->"Ergebnis unklar. Nicht erneut absenden. Zur Anmeldung zurückkehren und den Kontostand durch erneute Anmeldung prüfen. Codes gegebenenfalls nach Passwortprüfung neu erzeugen."};mutable.value=s.copy(busy=false,codes=emptyList(),message=message,uncertain=!definite)}}
    }
  }
}
