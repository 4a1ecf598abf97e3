package tech.briteno.solaryscharackters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.json.JSONObject

// State reader, writer and creator helpers for the craft route's mutable state, plus a helper that
// either asks to discard unsaved changes or clears the controller.
// Members used here but declared elsewhere:
//   CraftState.busy: Boolean
//   CraftController.clear()

private fun readCraftState(craftState: State<CraftState>): CraftState = craftState.value

private fun writeRecipeId(recipeId: MutableState<String>, value: String) {
    recipeId.value = value
}

/**
 * These holders use remember, not rememberSaveable, so their values survive recomposition but
 * reset to the defaults on configuration change or process recreation.
 */
@Composable
private fun rememberProfessionState(): MutableState<String> = remember { mutableStateOf("") }

private fun readProfession(profession: MutableState<String>): String = profession.value

private fun writeProfession(profession: MutableState<String>, value: String) {
    profession.value = value
}

@Composable
private fun rememberRecipeIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun readRecipeId(recipeId: MutableState<String>): String = recipeId.value

@Composable
private fun rememberMaterialIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun readMaterialId(materialId: MutableState<String>): String = materialId.value

private fun writeMaterialId(materialId: MutableState<String>, value: String) {
    materialId.value = value
}

@Composable
private fun rememberEntryIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun readEntryId(entryId: MutableState<String>): String = entryId.value

private fun writeEntryId(entryId: MutableState<String>, value: String) {
    entryId.value = value
}

@Composable
private fun rememberStateRawState(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readStateRaw(stateRaw: MutableState<Boolean>): Boolean = stateRaw.value

private fun writeStateRaw(stateRaw: MutableState<Boolean>, value: Boolean) {
    stateRaw.value = value
}

/**
 * Quantity is held as text and starts at "1" rather than empty.
 */
@Composable
private fun rememberQuantityState(): MutableState<String> = remember { mutableStateOf("1") }

private fun readQuantity(quantity: MutableState<String>): String = quantity.value

private fun writeQuantity(quantity: MutableState<String>, value: String) {
    quantity.value = value
}

@Composable
private fun rememberComponentState(): MutableState<String> = remember { mutableStateOf("") }

private fun readComponent(component: MutableState<String>): String = component.value

private fun writeComponent(component: MutableState<String>, value: String) {
    component.value = value
}

/**
 * This holder is used for the workshop value, which starts at 0.
 */
@Composable
private fun rememberZeroIntState(): MutableState<Int> = remember { mutableStateOf(0) }

private fun readWorkshop(workshop: MutableState<Int>): Int = workshop.value

private fun writeWorkshop(workshop: MutableState<Int>, value: Int) {
    workshop.value = value
}

@Composable
private fun rememberOutputIdState(): MutableState<String> = remember { mutableStateOf("") }

private fun readOutputId(outputId: MutableState<String>): String = outputId.value

private fun writeOutputId(outputId: MutableState<String>, value: String) {
    outputId.value = value
}

/**
 * Output quantity is also held as text and starts at "1".
 */
@Composable
private fun rememberOutputQtyState(): MutableState<String> = remember { mutableStateOf("1") }

private fun readOutputQty(outputQty: MutableState<String>): String = outputQty.value

private fun writeOutputQty(outputQty: MutableState<String>, value: String) {
    outputQty.value = value
}

@Composable
private fun rememberReasonState(): MutableState<String> = remember { mutableStateOf("") }

private fun readReason(reason: MutableState<String>): String = reason.value

private fun writeReason(reason: MutableState<String>, value: String) {
    reason.value = value
}

/**
 * Allocations start as the text of an empty JSON array, not an empty string, so the initial value
 * is already valid JSON.
 */
@Composable
private fun rememberAllocationsState(): MutableState<String> = remember { mutableStateOf("[]") }

private fun readAllocations(allocations: MutableState<String>): String = allocations.value

private fun writeAllocations(allocations: MutableState<String>, value: String) {
    allocations.value = value
}

/**
 * A null pair means nothing is pending.
 */
private fun readPending(pending: MutableState<Pair<String, JSONObject>?>): Pair<String, JSONObject>? = pending.value

private fun writePending(pending: MutableState<Pair<String, JSONObject>?>, value: Pair<String, JSONObject>?) {
    pending.value = value
}

private fun readDiscard(discard: MutableState<Boolean>): Boolean = discard.value

private fun writeDiscard(discard: MutableState<Boolean>, value: Boolean) {
    discard.value = value
}

private fun discardOrClear(
    dirty: Boolean,
    craft: CraftController,
    craftState: State<CraftState>,
    discard: MutableState<Boolean>,
) {
    // While the craft state is busy this returns before anything happens, so no discard prompt is
    // raised and the controller is not cleared mid-operation.
    if (readCraftState(craftState).busy) return
    // Only clean state is cleared directly; dirty state just sets the discard flag and leaves the
    // controller and its edits untouched.
    if (dirty) {
        writeDiscard(discard, true)
    } else {
        craft.clear()
    }
}
