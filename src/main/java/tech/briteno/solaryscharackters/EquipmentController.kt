/*
 * Manages a character's equipment slots and the inventory entries that can fill them, and
 * publishes each change as a new EquipmentState through the read-only state flow. open resets the
 * state and calls refresh, which reads every inventory page, the slots and a preview; assign
 * writes one slot and then reloads. All server work runs through request, which keeps at most one
 * job, tags it with a generation number and ignores failures from replaced jobs. A 401 clears
 * everything and calls expired; any other failure leaves a German error message in the state.
 */
package tech.briteno.solaryscharackters

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EquipmentController(
    private val scope: CoroutineScope,
    private val repository: EquipmentRepository,
    private val items: ItemRepository,
    private val token: () -> String?,
    private val expired: () -> Unit
) {
    private val mutable = MutableStateFlow(EquipmentState())
    val state: StateFlow<EquipmentState> = mutable.asStateFlow()
    // Bumped on every new request or reset; results of older requests are ignored.
    private var generation = 0
    private var job: Job? = null

    /**
     * ensureActive throws if the job was cancelled, so a replaced request stops before its result
     * reaches the state.
     */
    private suspend fun <T> checked(value: T): T {
        coroutineContext.ensureActive()
        return value
    }

    fun clear() {
        // Bumping generation before cancelling means the cancelled job's catch and finally see a
        // mismatch and leave the new state alone.
        generation += 1
        job?.cancel()
        mutable.value = EquipmentState()
    }

    fun open(id: String, name: String) {
        if (token() == null || mutable.value.saving) return
        clear()
        mutable.value = EquipmentState(active = true, characterId = id, characterName = name)
        refresh()
    }

    private fun request(write: Boolean = false, action: suspend (String) -> kotlin.Unit) {
        val t = token() ?: return
        if (mutable.value.saving) return
        // The previous job is cancelled and a new generation is captured in g for this job's
        // handlers to compare against.
        job?.cancel()
        generation += 1
        val g = generation
        // ready stays false until a load succeeds, so select and assign are blocked while this
        // runs.
        mutable.value = mutable.value.copy(preview = null, loading = !write, saving = write, ready = false, error = null, message = null)
        job = scope.launch {
            try {
                action(t)
            } catch (error: CancellationException) {
                // Rethrowing keeps cancellation from being reported as a load or save error.
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                if (error is ApiException && error.status == 401) { clear(); expired(); return@launch }
                // 403 and 404 drop slots and entries, because the shown data may no longer be
                // valid.
                val denied = error is ApiException && error.status in listOf(403, 404)
                mutable.value = mutable.value.copy(slots = if (denied) emptyList() else mutable.value.slots, entries = if (denied) emptyList() else mutable.value.entries, selected = null, ready = false, error = if (denied) "Charakter oder Inventareintrag nicht verfügbar. Bestand neu laden." else if (error is ApiException && error.status == 409) "Ausrüstung wurde geändert oder der Eintrag ist bereits belegt. Bestand neu laden und neu auswählen." else if (write) "Speicherergebnis nicht bestätigt. Erst den Serverbestand neu laden; die Aktion wird nicht automatisch wiederholt." else "Bestand nicht vollständig geladen. Verbindung prüfen und erneut laden.")
            } finally {
                // Only the current request clears the flags; a replaced one would otherwise clear
                // them for its successor.
                if (g == generation) mutable.value = mutable.value.copy(loading = false, saving = false)
            }
        }
    }

    private suspend fun load(t: String, id: String) {
        val loadedEntries = mutableListOf<InventoryItem>()
        var offset = 0
        while (true) {
            val page = checked(items.inventory(t, id, offset))
            loadedEntries += page
            offset += page.size
            // A page shorter than 50 ends paging: 120 entries take calls at offsets 0, 50 and 100.
            // With exactly 100 entries, a fourth call returns an empty page.
            if (page.size != 50) break
        }
        val loadedSlots = checked(repository.slots(t, id))
        val loadedPreview = checked(repository.preview(t, id))
        // Every filled slot must match a loaded entry of this character whose quantity equals
        // slot.total; a failed require becomes the generic load or save error.
        require(loadedSlots.all { slot -> slot.entryId == null || loadedEntries.any { it.id == slot.entryId && it.characterId == id && it.quantity == slot.total } })
        require(loadedEntries.all { it.characterId == id })
        mutable.value = mutable.value.copy(slots = loadedSlots, entries = loadedEntries.distinctBy { it.id }, selected = null, preview = loadedPreview, ready = true)
    }

    fun refresh() {
        val id = mutable.value.characterId ?: return
        // Refresh does nothing while any request is running.
        if (mutable.value.saving || mutable.value.loading) return
        request { t -> load(t, id) }
    }

    fun select(slot: String) {
        if (!mutable.value.ready || mutable.value.loading || mutable.value.saving) return
        if (mutable.value.slots.any { it.id == slot }) mutable.value = mutable.value.copy(selected = slot, message = null)
    }

    fun assign(target: String?) {
        val id = mutable.value.characterId ?: return
        val slot = mutable.value.slots.firstOrNull { it.id == mutable.value.selected } ?: return
        // Choosing the entry already in the slot does nothing; null empties the slot.
        if (!mutable.value.ready || mutable.value.loading || mutable.value.saving || target == slot.entryId) return
        // A target must be a loaded entry that no slot holds yet.
        if (target != null && (mutable.value.entries.none { it.id == target } || mutable.value.slots.any { it.entryId == target })) return
        request(write = true) { t ->
            checked(repository.put(t, id, slot.id, target, slot.entryId))
            // The reload after the write makes the state show the server's data, not a local
            // guess.
            load(t, id)
            mutable.value = mutable.value.copy(message = if (target == null) "Abgelegt. Gesamtmenge unverändert." else "Ausrüstung gespeichert. Ein Stück reserviert; Gesamtmenge unverändert.")
        }
    }

    fun back() {
        if (mutable.value.saving) return
        // The first back drops the slot selection; the next one closes the view.
        if (mutable.value.selected != null) mutable.value = mutable.value.copy(selected = null) else clear()
    }
}
