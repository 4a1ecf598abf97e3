/*
 * Drives the character screens: sign-in, registration, restoring a saved session, listing and
 * opening characters, and creating or editing one through a draft editor, all published as one
 * CharactersState flow. Each tracked network action first calls newRequest, which cancels the
 * previous job and raises a generation counter. A finished job writes state only if its captured
 * generation still matches, so a stale reply cannot overwrite newer state. The token lives only
 * here and reaches the feature controllers as a lambda, so they read its current value. Several
 * controllers report lost campaign access to campaigns.revoke, and logout clears every controller
 * before resetting the state.
 */
package tech.briteno.solaryscharackters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException

class CharactersViewModel(
    private val repository: CharacterRepository = BritenoApi(),
) : ViewModel() {
    private val mutableState = MutableStateFlow(CharactersState())
    val state: StateFlow<CharactersState> = mutableState.asStateFlow()
    /**
     * Access token of the signed-in session; null means signed out. It is set only after a login
     * or restore request succeeds with its generation still current.
     */
    private var token: String? = null
    /**
     * Job of the latest tracked request, cancelled by newRequest. The jobs of verifyCampaignAccess
     * and logoutDevice are not stored here.
     */
    private var request: Job? = null
    /**
     * Jobs capture this value and compare it before writing; e.g. a list load tagged 3 is dropped
     * once openCharacter has raised it to 4.
     */
    private var generation = 0
    /**
     * On a lost session the first three controllers log out and then set the expiry message,
     * because logout itself leaves a blank state; the others pass ::logout alone.
     */
    val inventory = ItemController(viewModelScope, ItemApi(repository as? BritenoApi ?: BritenoApi()), { token }, { logout(); mutableState.value = CharactersState(error = "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.") })
    internal val campaigns = CampaignController(viewModelScope, CampaignApi(repository as? BritenoApi ?: BritenoApi()), { token }, { logout(); mutableState.value = CharactersState(error = "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.") })
    val quests = QuestController(viewModelScope, QuestApi(repository as? BritenoApi ?: BritenoApi()), CampaignApi(repository as? BritenoApi ?: BritenoApi()), { token }, { logout(); mutableState.value = CharactersState(error = "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.") })
    /**
     * Copies loads the character list through the repository itself rather than an API wrapper.
     */
    val copies = CopyController(viewModelScope, CopyApi(repository as? BritenoApi ?: BritenoApi()), { repository.characters(it) }, { token }, ::logout)
    val campaignItems = CampaignItemsController(viewModelScope, CampaignItemsApi(repository as? BritenoApi ?: BritenoApi()), { token }, ::logout)
    internal val workshop = WorkshopController(viewModelScope, WorkshopApi(repository as? BritenoApi ?: BritenoApi()), { token }, ::logout)
    val spellbook = SpellController(viewModelScope, SpellApi(repository as? BritenoApi ?: BritenoApi()), { token }, ::logout)
    val account = AccountController(viewModelScope, AccountApi(repository as? BritenoApi ?: BritenoApi()), { token }, ::logout)
    /**
     * Life and craft also get campaigns::revoke to report a campaign they can no longer reach.
     */
    val life = LifeController(viewModelScope, LifeApi(repository as? BritenoApi ?: BritenoApi()), CampaignApi(repository as? BritenoApi ?: BritenoApi()), { token }, ::logout, campaigns::revoke)
    val craft = CraftController(viewModelScope, LifeApi(repository as? BritenoApi ?: BritenoApi()), { token }, ::logout, campaigns::revoke)

    /**
     * Wired after construction because these callbacks point at sibling controllers. Revoking a
     * campaign clears six controllers, while account, workshop and inventory keep their state.
     */
    init {
        spellbook.onAccessLost = campaigns::revoke
            campaigns.onAccessLost = { craft.clear(); life.clear(); quests.clear(); copies.clear(); campaignItems.clear(); spellbook.clear() }
        campaignItems.onAccessLost = campaigns::revoke
        copies.onAccessLost = campaigns::revoke
        quests.onAccessLost = campaigns::revoke
        quests.completion.onAccessLost = campaigns::revoke
            quests.rewards.onAccessLost = campaigns::revoke
            // Reward handling checks access by fetching the campaign detail with the given token
            // and id.
            quests.rewards.verifyAccess = { accessToken, id ->
                val api = CampaignApi(repository as? BritenoApi ?: BritenoApi())
                api.detail(accessToken, id)
            }
}

    /**
     * Probes whether the campaign in use is still reachable. The id comes from the first
     * controller in the chain that holds one, so an open craft target wins over the campaign
     * selection; with no id or no token nothing is sent. Only an ApiException changes state: 401
     * logs out, 403 or 404 revokes the campaign, and other failures are ignored.
     */
    fun verifyCampaignAccess() {
        val id = craft.state.value.target?.campaign ?: life.state.value.campaign?.id ?: spellbook.state.value.target?.campaign ?: campaignItems.state.value.campaign?.id ?: copies.state.value.campaign?.id ?: quests.state.value.campaign?.id ?: campaigns.state.value.selected?.id ?: return
        val sessionToken = token ?: return
        viewModelScope.launch {
            try {
                val api = CampaignApi(repository as? BritenoApi ?: BritenoApi())
                api.detail(sessionToken, id)
            }catch(error: CancellationException){throw error
            }catch(error: ApiException){
                // Skips the outcome if the token changed while the call ran, so an old session's
                // answer cannot log out or revoke under a newer one.
                if(token!=sessionToken) return@launch
                if(error.status==401) logout() else if(error.status in listOf(403,404)) campaigns.revoke(id)
            }catch(_: Exception){}
        }
    }

    fun createCharacter() {
        // Blocked while signed out, loading, already editing, or while an earlier save's outcome
        // is unknown, so no second character is created before the list is reloaded.
        if (token == null || mutableState.value.loading || mutableState.value.editor != null || mutableState.value.writeReconciliationRequired) return
        newRequest()
        mutableState.value = mutableState.value.copy(editor = CharacterDraft.create(), message = null, error = null)
    }

    fun editCharacter() {
        // Edits the loaded detail, so a character must have been opened first.
        val detail = mutableState.value.detail ?: return
        if (token == null || mutableState.value.loading || mutableState.value.editor != null) return
        newRequest()
        mutableState.value = mutableState.value.copy(editor = CharacterDraft.edit(detail), message = null, error = null)
    }

    fun changeEditor(key: String, value: String) {
        // A no-op without an open editor, since the safe call leaves editor null.
        mutableState.value = mutableState.value.copy(editor = mutableState.value.editor?.change(key, value))
    }

    fun closeEditor() {
        val editor = mutableState.value.editor ?: return
        // A draft cannot be closed while its save is in flight.
        if (editor.saving) return
        // Cleared first because back and refresh both return early while an editor is open. After
        // an unconfirmed save, back drops the selection and refresh reloads the list, whose
        // success clears writeReconciliationRequired.
        mutableState.value = mutableState.value.copy(editor = null)
        if (editor.uncertain) {
            back()
            refresh()
        }
    }

    fun saveCharacter() {
        val accessToken = token ?: return
        val editor = mutableState.value.editor ?: return
        // Since && binds tighter than ||, an unchanged existing character is not resent, while a
        // new draft may be saved as is. An uncertain draft cannot be saved again until it is
        // closed.
        if (editor.saving || editor.uncertain || editor.id != null && !editor.dirty) return
        // Validation errors are stored on the draft and no request is sent.
        val errors = editor.validate()
        if (errors.isNotEmpty()) {
            mutableState.value =
                mutableState.value.copy(editor = editor.copy(errors = errors))
            return
        }
        val current = newRequest()
        mutableState.value = mutableState.value.copy(editor = editor.copy(saving = true, message = null))
        request = viewModelScope.launch {
            try {
                // A draft with an id updates that character; without one a new character is
                // created.
                val saved = editor.id?.let {
                    repository.updateCharacter(accessToken, it, editor.payload())
                } ?: repository.createCharacter(accessToken, editor.payload())
                if (current != generation) return@launch
                mutableState.value = mutableState.value.copy(
                    editor = null,
                    message = "Charakter gespeichert.",
                    characters = listOf(saved) + mutableState.value.characters.filterNot { it.id == saved.id },
                    selectedId = saved.id,
                    detail = saved,
                    error = null,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current != generation) return@launch
                // A 401 goes to failure, which logs out while a token is held.
                if (error is ApiException && error.status == 401) {
                    failure(current, error)
                    return@launch
                }
                // These statuses count as a definite rejection. Anything else, such as a timeout,
                // a 500 or an unreadable reply, leaves the write unknown: the draft turns
                // uncertain and writeReconciliationRequired blocks new characters until a list
                // reload. E.g. an IOException is no ApiException, so definitive is false.
                val definitive =
                    error is ApiException && error.status in listOf(403, 404, 409, 422, 429)
                val message = when {
                    error is ApiException && error.status == 422 -> "Der Server hat die Angaben abgelehnt. Prüfe HP, Klasse und Spezialisierung. Neue oder geänderte Attribute müssen zusammen exakt 27 Point-Buy-Punkte kosten."
                    error is ApiException && error.status in listOf(403, 404) -> "Dieser Charakter ist nicht verfügbar oder nicht zum Bearbeiten freigegeben."
                    error is ApiException && error.status == 409 -> "Speicherkonflikt. Prüfe zuerst den aktuellen Charakterstand."
                    error is ApiException && error.status == 429 -> "Zu viele Anfragen. Bitte später erneut versuchen."
                    else -> "Speicherung nicht bestätigt. Bitte das Archiv prüfen, bevor du erneut speicherst oder einen weiteren Charakter anlegst."
                }
                mutableState.value = mutableState.value.copy(
                    editor = editor.copy(
                        saving = false,
                        uncertain = !definitive,
                        message = message,
                    ),
                    writeReconciliationRequired = !definitive,
                )
            }
        }
    }

    fun showRegistration(show: Boolean) {
        // Ignored when signed in; otherwise the whole state is reset with the chosen form and any
        // request is cancelled.
        if (mutableState.value.signedIn) return
        newRequest()
        mutableState.value =
            CharactersState(showRegistration = show)
    }

    fun register(username: String, password: String, confirmation: String) {
        if (mutableState.value.loading || mutableState.value.signedIn) return
        // A non-null result from the policy is an error message, shown without sending anything.
        RegistrationPolicy.validate(username, password, confirmation)?.let {
            mutableState.value = mutableState.value.copy(error = it)
            return
        }
        val current = newRequest()
        // Only the username is trimmed; the password is sent as typed.
        val user = username.trim()
        mutableState.value = CharactersState(
            showRegistration = true,
            loading = true,
        )
        request = viewModelScope.launch {
            try {
                val registered = repository.register(user, password)
                if (current != generation) return@launch
                // The username returned by the server is prefilled for the following sign-in.
                mutableState.value = CharactersState(
                    showRegistration = false,
                    message = "Konto erstellt. Bitte melde dich an.",
                    username = registered,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current != generation) return@launch
                // For errors outside these statuses the account may still exist, so the message
                // sends the user to sign in before registering again.
                mutableState.value = CharactersState(
                    showRegistration = true,
                    error = when {
                        error is ApiException && error.status == 409 -> "Dieser Benutzername ist bereits vergeben."
                        error is ApiException && error.status == 422 -> "Prüfe deine Angaben. Wähle gegebenenfalls ein weniger leicht erratbares Passwort."
                        error is ApiException && error.status == 429 -> "Zu viele Versuche. Bitte in 15 Minuten erneut versuchen."
                        else -> "Die Erstellung konnte nicht bestätigt werden. Versuche zunächst, dich anzumelden, bevor du erneut registrierst."
                    },
                )
            }
        }
    }
    /**
     * Sign-in without remembering the session.
     */
    fun login(username: String, password: String) = login(username, password, false)

    fun login(username: String, password: String, remember: Boolean) {
        if (mutableState.value.loading || username.isBlank() || password.isEmpty()) return
        val current = newRequest()
        // Starts from a fresh state, dropping any previous list or error.
        mutableState.value = CharactersState(loading = true)
        request = viewModelScope.launch {
            try {
                val session = repository.login(username.trim(), password, remember)
                val accessToken = session.access
                if (current != generation) return@launch
                // Stored only after the generation check, so a login overtaken by another request
                // never signs in.
                token = accessToken
                // Drops any previously persisted session, so an unremembered login leaves nothing
                // stored.
                sessionStore?.clear()
                // The saver writes under the attached server and trimmed username; with no store
                // attached nothing is written.
                val save: ((Login) -> Unit)? = if (remember) { { s -> sessionStore?.save(sessionServer, username.trim(), s.encoded()) } } else null
                save?.invoke(session)
                // Session gets the same saver, or null when the login is not remembered.
                Session.start(session, save)
                mutableState.value = CharactersState(loading = true, signedIn = true, username = username.trim())
                // Runs under the same generation. With token already set, a 401 from this load
                // reaches failure as an expired session, whereas a 401 from the login call, with
                // no token held, means wrong credentials.
                loadList(current, accessToken)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(current, error)
            }
        }
    }

    /**
     * Set once by attachSession; login and logout reach it through safe calls, so both work
     * without a store.
     */
    private var sessionStore: SessionPersistence? = null
    private var sessionServer: String = ""

    fun sessionToken(): String? = token
    fun attachSession(store: SessionPersistence, server: String) {
        // Only the first call attaches a store, and a saved session is restored only when nobody
        // is signed in. The stored pair holds the username first and the encoded login second.
        if (sessionStore != null) return
        sessionStore = store
        sessionServer = server
        if (token != null) return
        val saved = store.restore(server) ?: return
        // A stored login that cannot be decoded is erased and the user stays signed out.
        val restored = try {
            Login.saved(saved.second)
        } catch (_: Exception) {
            store.clear()
            return
        }
        // The session is started before the server confirms it; the token is adopted only once the
        // list load succeeds.
        Session.start(restored) { store.save(server, saved.first, it.encoded()) }
        val current = newRequest()
        mutableState.value = CharactersState(loading = true)
        request = viewModelScope.launch {
            try {
                val characters = repository.characters(restored.access)
                if (current != generation) return@launch
                token = restored.access
                mutableState.value = CharactersState(signedIn = true, username = saved.first, characters = characters)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current != generation) return@launch
                // Only 401 or 403 erases the stored session; a network failure keeps it for a
                // later attempt while the user stays signed out.
                if (error is ApiException && error.status in listOf(401, 403)) {
                    store.clear()
                    Session.clear()
                }
                mutableState.value = CharactersState(error = if (error is ApiException && error.status in listOf(401, 403)) "Die gespeicherte Sitzung ist nicht mehr gültig. Bitte erneut anmelden." else "Sitzung konnte nicht sicher geprüft werden. Verbindung prüfen oder erneut anmelden.")
            }
        }
    }

    fun refresh() {
        // Does nothing while editing or signed out; errors go through failure.
        if (mutableState.value.editor != null) return
        val accessToken = token ?: return
        val current = newRequest()
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        request = viewModelScope.launch {
            try {
                loadList(current, accessToken)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(current, error)
            }
        }
    }

    /**
     * Shared by login and refresh. A current result also clears writeReconciliationRequired, since
     * the list now reflects the server.
     */
    private suspend fun loadList(current: Int, accessToken: String) {
        val loaded = repository.characters(accessToken)
        if (current == generation) {
            mutableState.value =
                mutableState.value.copy(writeReconciliationRequired = false, loading = false, characters = loaded)
        }
    }

    fun openCharacter(id: String) {
        if (mutableState.value.editor != null) return
        val accessToken = token ?: return
        val current = newRequest()
        // Clears the previous detail so one character's detail is never shown under another's id
        // while loading.
        mutableState.value = mutableState.value.copy(loading = true, error = null, selectedId = id, detail = null)
        request = viewModelScope.launch {
            try {
                val detail = repository.character(accessToken, id)
                if (current == generation) mutableState.value =
                    mutableState.value.copy(loading = false, detail = detail)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(current, error)
            }
        }
    }

    fun dismissError() {
        // Clears both the error and the success message.
        mutableState.value = mutableState.value.copy(error = null, message = null)
    }

    fun back() {
        // Ignored while editing; otherwise cancels the running request and returns to the list.
        if (mutableState.value.editor != null) return
        newRequest()
        mutableState.value = mutableState.value.copy(loading = false, error = null, selectedId = null, detail = null)
    }

    /**
     * Revokes this device's session on the server, then logs out locally. Without a token or
     * session id it only logs out, and while a request is loading the call is ignored.
     */
    fun logoutDevice() {
        val accessToken = token
        val sessionId = Session.id()
        if (accessToken == null || sessionId.isNullOrBlank()) {
            logout()
            return
        }
        if (mutableState.value.loading) return
        mutableState.value = mutableState.value.copy(loading = true)
        // Not stored in request, so newRequest cannot cancel it; the Session.id check below guards
        // it instead.
        viewModelScope.launch {
            var revoked = false
            try {
                val api = BritenoApi()
                api.itemRequest("/auth/sessions/$sessionId", accessToken, method = "DELETE")
                revoked = true
            } catch (_: Exception) {
            }
            // The local logout happens whether or not the server confirmed the revocation, unless a
            // logout or sign-in since has ended this session here. The error below then replaces
            // the fresh state.
            if (Session.id() != sessionId) return@launch
            logout()
            // Set after logout because logout resets the state to blank.
            if (!revoked) mutableState.value = CharactersState(error = "Lokal abgemeldet. Serverwiderruf nicht bestätigt; bei Bedarf über ein anderes Gerät widerrufen.")
        }
    }

    /**
     * Clears the session, the store and every controller, cancels the running request and drops
     * the token before resetting the state. Callers that need a message set it afterwards.
     */
    fun logout() {
        Session.clear()
        sessionStore?.clear()
        craft.clear(); life.clear(); account.clear(); spellbook.clear(); workshop.clear(); inventory.clear(); campaigns.clear(); copies.clear(); campaignItems.clear(); quests.clear()
        newRequest()
        token = null
        mutableState.value = CharactersState()
    }

    // Cancels the running request; results tagged with an older generation are ignored.
    private fun newRequest(): Int {
        // The new value is returned for the caller's job to capture.
        generation += 1
        request?.cancel()
        return generation
    }

    private fun failure(current: Int, exception: Exception) {
        // Stale failures are dropped so they cannot overwrite a newer request's state.
        if (current != generation) return
        // A 401 while a token is held means the session expired; without a token it comes from the
        // login call and falls through to the credentials message.
        if (exception is ApiException && exception.status == 401 && token != null) {
            logout()
            mutableState.value = CharactersState(error = "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.")
            return
        }
        val message = when {
            // Checked first; the ApiException branches run from specific statuses to the general
            // one, then come parse and connection errors.
            exception is PersistentSessionUnavailable -> "Dieser Server unterstützt die dauerhafte Anmeldung noch nicht. Ohne diese Option anmelden oder das freigegebene Backendupdate abwarten."
            exception is ApiException && exception.status == 429 -> "Zu viele Versuche. Bitte in 15 Minuten erneut versuchen."
            exception is ApiException && exception.status == 401 -> "Benutzername oder Passwort ist nicht korrekt."
            exception is ApiException && exception.status in listOf(403, 404) -> "Dieser Charakter ist nicht verfügbar oder nicht für dich freigegeben."
            exception is ApiException -> "Der Server ist momentan nicht verfügbar. Bitte versuche es erneut."
            exception is JSONException -> "Die Charakterdaten konnten nicht gelesen werden. Bitte versuche es erneut."
            exception is IOException -> "Keine Verbindung. Prüfe deine Internetverbindung und versuche es erneut."
            else -> "Die Anfrage konnte nicht abgeschlossen werden. Bitte versuche es erneut."
        }
        // Keeps the rest of the state, such as the list, and only stops loading and shows the
        // message.
        mutableState.value = mutableState.value.copy(loading = false, error = message)
    }
}
