/*
 * Drives a paged item and inventory UI by keeping one ItemState in a MutableStateFlow, exposed
 * read-only as state. Each public method checks the current state, then either edits it directly
 * or hands a repository call to launch. launch cancels the previous job, bumps a generation
 * counter and runs the call with the current session token. Failures and the final reset of the
 * busy flags are applied only while that generation is still current. A 401 clears everything and
 * calls sessionExpired, and other errors become German messages. Equipment work goes to an
 * EquipmentController built from the same scope, repository and callbacks, and clear resets it as
 * well.
 */
package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ItemController(
    private val scope: CoroutineScope,
    private val repository: ItemRepository,
    private val token: () -> String?,
    private val sessionExpired: () -> Unit,
) {
    // Bumped for every new request so results of superseded requests are ignored.
    private var generation = 0
    /**
     * Holds the most recently launched coroutine; launch, clear and back cancel it, so at most one
     * request from this controller is active.
     */
    private var job: Job? = null
    private val mutable = MutableStateFlow(ItemState())
    val state: StateFlow<ItemState> = mutable.asStateFlow()
    val equipment = EquipmentController(scope, EquipmentApi(), repository, token, sessionExpired)
    /**
     * Without a token this throws ApiException(401) without calling the repository or
     * sessionExpired; a 401 from the repository clears all state and signals expiry before
     * rethrowing to the caller.
     */
    suspend fun image(id: String): String {
        val session = token() ?: throw ApiException(401)
        return try { repository.image(session, id) }
        catch (throwable: Exception) {
            val status = (throwable as? ApiException)?.status
            if (status == 401) { clear(); sessionExpired() }
            throw throwable
        }
    }
    /**
     * Like image, but 403 and 404 also clear the state, without calling sessionExpired; every
     * error is still rethrown.
     */
    suspend fun usage(character: String, suffix: String, body: String?): String {
        val session = token() ?: throw ApiException(401)
        return try { repository.usage(session, character, suffix, body) }
        catch (throwable: Exception) {
            val status = (throwable as? ApiException)?.status
            when {
                status == 401 -> { clear(); sessionExpired() }
                // A non-ApiException gives a null status, which is in neither set, so it falls
                // through to the no-op branch.
                status in setOf(403, 404) -> clear()
                else -> Unit
            }
            throw throwable
        }
    }

    /**
     * This does nothing unless the inventory page is idle, error-free and has a character id.
     */
    fun openEquipment() {
        val current = mutable.value
        if (current.page == ItemPage.INVENTORY && !current.loading && !current.saving &&
            current.error == null && current.characterId != null
        ) equipment.open(current.characterId, current.characterName)
    }

    /**
     * This is called right after each suspending repository call: if the job was cancelled
     * meanwhile, it throws instead of returning, so a superseded request writes no state.
     */
    internal suspend fun <T> checked(value: T): T {
        currentCoroutineContext().ensureActive(); return value
    }

    fun clear() {
        // The generation is bumped before the cancel, so the cancelled job's catch and finally
        // blocks see a mismatch and leave the fresh empty state untouched.
        equipment.clear(); generation += 1; job?.cancel(); mutable.value = ItemState()
    }

    /**
     * Ignored without a token or during a save; a null characterId opens the catalog, otherwise
     * that character's inventory, and the first page is loaded immediately.
     */
    fun open(characterId: String? = null, name: String = "") {
        if (token() == null || mutable.value.saving) return
        clear(); mutable.value = ItemState(
            visible = true,
            page = if (characterId == null) ItemPage.CATALOG else ItemPage.INVENTORY,
            characterId = characterId, characterName = name,
        ); refresh()
    }

    /**
     * With write=true the request shows as saving and drops the old notice; otherwise it shows as
     * loading and keeps it. Without a token, or while a save runs, nothing happens.
     */
    private fun launch(write: Boolean = false, action: suspend (String) -> Unit) {
        val session = token() ?: return; if (mutable.value.saving) return
        job?.cancel(); generation += 1; val current = generation
        mutable.value = mutable.value.copy(
            loading = !write, saving = write, error = null,
            notice = if (write) null else mutable.value.notice,
        )
        job = scope.launch {
            // Cancellation is rethrown so that it never turns into an error message.
            try { action(session) } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // The failure belongs to a superseded request, so it must not overwrite newer
                // state.
                if (current != generation) return@launch
                if (error is ApiException && error.status == 401) {
                    clear(); sessionExpired()
                } else {
                    // A failed write without a definite rejection status may still have been applied.
                    val unknown = write && (error !is ApiException ||
                        error.status !in listOf(403, 404, 409, 422, 429))
                    // An uncertain draft blocks further edits in change and can only be
                    // resubmitted through save when its kind is ADD.
                    val draft = mutable.value.draft?.let { if (unknown) it.copy(uncertain = true) else it }
                    mutable.value = mutable.value.copy(
                        draft = draft, error = when {
                            unknown -> "Ergebnis unklar. Prüfe den Bestand. Beim Hinzufügen kannst " +
                                "du dieselbe Anfrage sicher wiederholen."
                            error is ApiException && error.status == 409 ->
                                "Anfragekonflikt. Prüfe den Bestand; diese Anfrage nicht als neue " +
                                    "Buchung wiederholen."
                            error is ApiException && error.status in listOf(403, 404) ->
                                "Dieser private Gegenstand oder Charakter ist nicht verfügbar."
                            error is ApiException && error.status == 422 ->
                                "Die Angaben wurden abgelehnt. Bitte die Felder prüfen."
                            error is ApiException && error.status == 429 ->
                                "Zu viele Anfragen. Bitte später erneut versuchen."
                            else -> "Nicht geladen. Verbindung prüfen und erneut versuchen."
                        },
                    )
                }
            } finally {
                // The busy flags are reset only for the current generation; back resets loading
                // itself because this reset is skipped after it bumps the counter.
                if (current == generation) {
                    mutable.value = mutable.value.copy(loading = false, saving = false)
                }
            }
        }
    }

    /**
     * Skipped while saving or while a draft exists, so that form input is not replaced. The page
     * and offset come from a snapshot taken before launching.
     */
    fun refresh(append: Boolean = false) {
        val current = mutable.value
        if (current.saving || current.draft != null) return
        val offset = if (append) current.offset else 0
        launch { session ->
            when (current.page) {
                ItemPage.CATALOG, ItemPage.PICK -> {
                    // Pages hold 50 rows: appending from offset 50 and getting 20 rows gives
                    // offset 70 and hasMore false, while a full page of 50 keeps hasMore true.
                    val result = checked(repository.items(session, offset))
                    // Appends to the snapshot's list, and distinctBy keeps the first copy of any
                    // id returned twice across pages.
                    val list = if (append) current.items.orEmpty() + result else result
                    mutable.value = mutable.value.copy(
                        items = list.distinctBy { it.id },
                        hasMore = result.size == 50,
                        offset = offset + result.size,
                    )
                }
                ItemPage.INVENTORY -> {
                    val result = checked(repository.inventory(session, requireNotNull(current.characterId), offset))
                    val list = if (append) current.entries.orEmpty() + result else result
                    mutable.value = mutable.value.copy(
                        entries = list.distinctBy { it.id },
                        hasMore = result.size == 50,
                        offset = offset + result.size,
                    )
                }
                ItemPage.ITEM -> {
                    mutable.value = mutable.value.copy(
                        selectedItem = checked(repository.item(session, requireNotNull(current.selectedItem).id)),
                    )
                }
                ItemPage.ENTRY -> {
                    mutable.value = mutable.value.copy(
                        selectedEntry = checked(repository.entry(
                            session, requireNotNull(current.characterId), requireNotNull(current.selectedEntry).id,
                        )),
                    )
                }
                // A form has nothing to load, so refreshing it only toggles the loading flag.
                ItemPage.FORM -> Unit
            }
        }
    }

    fun pick() {
        if (mutable.value.saving) return
        // The characterId is kept, so choosing an item here leads to an ADD draft for that
        // inventory.
        mutable.value = mutable.value.copy(page = ItemPage.PICK, items = emptyList(), offset = 0)
        refresh()
    }
    fun select(item: PrivateItem) {
        if (mutable.value.loading || mutable.value.saving) return
        // Read before launching, because the page the user picked from decides whether selecting
        // adds an item or opens its detail page.
        val picking = mutable.value.page == ItemPage.PICK
        launch { session ->
            val current = checked(repository.item(session, item.id))
            mutable.value = mutable.value.copy(
                page = if (picking) ItemPage.FORM else ItemPage.ITEM,
                selectedItem = current,
                draft = if (picking) ItemDraft(
                    kind = ItemFormKind.ADD, itemId = current.id,
                    values = mapOf("quantity" to "1", "origin" to "", "condition" to "", "notes" to ""),
                ) else null,
            )
        }
    }
    fun select(entry: InventoryItem) {
        if (mutable.value.loading || mutable.value.saving) return
        launch { session ->
            mutable.value = mutable.value.copy(
                page = ItemPage.ENTRY,
                selectedEntry = checked(
                    repository.entry(session, requireNotNull(mutable.value.characterId), entry.id),
                ),
            )
        }
    }
    fun editItem(create: Boolean = false) {
        if (mutable.value.loading || mutable.value.saving) return
        // With create=true the draft has no id and empty fields; otherwise a selected item is
        // required, else nothing happens.
        val item = if (create) null else mutable.value.selectedItem ?: return
        val current = mutable.value
        mutable.value = current.copy(
            page = ItemPage.FORM,
            draft = ItemDraft(
                kind = ItemFormKind.ITEM, id = item?.id,
                values = mapOf(
                    "name" to (item?.name ?: ""), "category" to (item?.category ?: ""),
                    "description" to (item?.description ?: ""),
                ),
            ), error = null, errors = emptyMap(),
        )
    }
    fun editEntry() {
        if (mutable.value.loading || mutable.value.saving) return
        val entry = mutable.value.selectedEntry ?: return
        val current = mutable.value
        mutable.value = current.copy(
            page = ItemPage.FORM,
            draft = ItemDraft(
                kind = ItemFormKind.ENTRY, id = entry.id,
                values = mapOf(
                    "quantity" to entry.quantity.toString(),
                    "condition" to entry.condition, "notes" to entry.notes,
                ),
            ), error = null, errors = emptyMap(),
        )
    }
    fun change(key: String, value: String) {
        val current = mutable.value
        val draft = current.draft
        // Only keys already in the draft can be set, so each draft's fields are fixed when it is
        // created; editing a field also clears that field's validation error.
        if (current.saving || draft == null || draft.uncertain || key !in draft.values) return
        mutable.value = current.copy(
            draft = draft.copy(values = draft.values + (key to value)),
            errors = current.errors.orEmpty() - key,
        )
    }
    fun save() {
        val current = mutable.value
        val draft = current.draft
        if (current.saving || draft == null) return
        // After an unclear write only an ADD draft may be resent, since resending an add is
        // described to the user as safe.
        if (draft.uncertain && draft.kind != ItemFormKind.ADD) return
        val validation = draft.errors()
        if (validation.isNotEmpty()) {
            // Validation errors are stored and no request is sent.
            mutable.value = current.copy(errors = validation); return
        }
        // An existing record with unchanged fields is not saved again.
        if (draft.id != null && !draft.dirty) return
        launch(write = true) { session ->
            if (draft.kind == ItemFormKind.ITEM) {
                // Item drafts save a private template; every other kind goes through saveEntry
                // with the character id from the snapshot.
                val saved = checked(repository.saveItem(session, draft.id, draft.payload()))
                mutable.value = mutable.value.copy(
                    page = ItemPage.ITEM, selectedItem = saved, draft = null,
                    notice = "Private Vorlage gespeichert.",
                )
            } else {
                val saved = checked(repository.saveEntry(
                    session, requireNotNull(current.characterId), draft.id, draft.payload(),
                ))
                mutable.value = mutable.value.copy(
                    page = ItemPage.ENTRY, selectedEntry = saved, draft = null,
                    notice = "Inventar gespeichert.",
                )
            }
        }
    }
    fun remove() {
        val current = mutable.value
        if (current.saving || current.loading) return
        // Archives the selected item or removes the selected entry, then reloads the first page of
        // the matching list.
        launch(write = true) { session ->
            if (current.page == ItemPage.ITEM) {
                // checked(Unit) stops here if the job was cancelled during the write, before
                // reloading.
                repository.archiveItem(session, requireNotNull(current.selectedItem).id); checked(Unit)
                // The state is read again after the write rather than reusing the snapshot, so
                // newer changes are kept.
                val reloaded = mutable.value
                val list = checked(repository.items(session, 0))
                mutable.value = reloaded.copy(
                    page = ItemPage.CATALOG, items = list,
                    selectedItem = null,
                    notice = "Vorlage archiviert. Bestehendes Inventar bleibt erhalten.",
                )
            } else if (current.page == ItemPage.ENTRY) {
                repository.removeEntry(
                    session, requireNotNull(current.characterId), requireNotNull(current.selectedEntry).id,
                )
                checked(Unit)
                val reloaded = mutable.value
                val list = checked(repository.inventory(session, current.characterId, 0))
                mutable.value = reloaded.copy(
                    page = ItemPage.INVENTORY, entries = list,
                    selectedEntry = null, notice = "Eintrag entfernt.",
                )
            }
            // Paging is derived from the reloaded list: 50 rows give hasMore true and offset 50,
            // 12 rows give hasMore false and offset 12.
            val page = mutable.value.page
            val count = if (page == ItemPage.CATALOG) mutable.value.items.orEmpty().size
            else mutable.value.entries.orEmpty().size
            mutable.value = mutable.value.copy(hasMore = count == 50, offset = count)
        }
    }

    fun back() {
        val current = mutable.value
        if (current.saving) return
        // Cancels any pending request and bumps the generation so that its late failure or flag
        // reset cannot affect the page being returned to.
        job?.cancel(); generation += 1
        val page = when (current.page) {
            ItemPage.PICK, ItemPage.ENTRY -> ItemPage.INVENTORY
            ItemPage.ITEM -> ItemPage.CATALOG
            ItemPage.FORM -> if (current.draft?.kind == ItemFormKind.ITEM) {
                ItemPage.CATALOG
            } else ItemPage.INVENTORY
            // From a top-level list, back closes the whole view.
            ItemPage.CATALOG, ItemPage.INVENTORY -> {
                clear(); return
            }
        }
        // Leaving a form after an unclear save warns the user to check the inventory instead of
        // silently dropping it.
        val uncertain = current.draft?.uncertain == true
        // The draft is cleared in the same update, so the refresh that follows is not blocked and
        // reloads the target page.
        mutable.value = current.copy(
            page = page, draft = null, loading = false, error = null,
            notice = if (uncertain) "Bitte Bestand prüfen: Die vorherige Speicherung könnte erfolgt sein."
            else null, errors = emptyMap(),
        ); refresh()
    }
}
