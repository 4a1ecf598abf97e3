package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// This file holds part of the craft form's top-level functions: the handlers that
// change its fields and the small composables that draw the workshop and output options.
// Members used here and declared in other parts:
//   private fun recipeIdOf(recipeIdDelegate: MutableState<String>): String
//   private fun entryIdOf(entryIdDelegate: MutableState<String>): String
//   private fun quantityOf(quantityDelegate: MutableState<String>): String
//   private fun componentOf(componentDelegate: MutableState<String>): String
//   private fun workshopOf(workshopDelegate: MutableState<Int>): Int
//   private fun outputIdOf(outputIdDelegate: MutableState<String>): String
//   private fun outputQtyOf(outputQtyDelegate: MutableState<String>): String
//   private fun reasonOf(reasonDelegate: MutableState<String>): String
//   private fun allocationsOf(allocationsDelegate: MutableState<String>): String
private fun onComponentChanged(
    it: String,
    componentDelegate: MutableState<String>
) {
    componentDelegate.value = it
}

// Appends the current entry, quantity and component to the JSON list of allocations.
private fun addAllocation(
    allocationsDelegate: MutableState<String>,
    entryIdDelegate: MutableState<String>,
    quantityDelegate: MutableState<String>,
    componentDelegate: MutableState<String>
) {
    val allocations = JSONArray(allocationsOf(allocationsDelegate))
    // A non-numeric quantity throws NumberFormatException while building the entry, so the stored
    // list stays unchanged.
    allocations.put(
        JSONObject()
            .put("entry_id", entryIdOf(entryIdDelegate))
            .put("quantity", quantityOf(quantityDelegate).toInt())
            .put("component", componentOf(componentDelegate))
    )
    // The list is kept as JSON text and re-parsed on every add.
    allocationsDelegate.value = allocations.toString()
}

private fun clearAllocations(allocationsDelegate: MutableState<String>) {
    // An empty JSON array, not an empty string, so later JSONArray parses still succeed.
    allocationsDelegate.value = "[]"
}

private fun selectWorkshop(
    index: Int,
    workshopDelegate: MutableState<Int>
) {
    workshopDelegate.value = index
}

@Composable
private fun RowScope.WorkshopLabel(
    index: Int,
    label: String,
    workshopDelegate: MutableState<Int>
) {
    // The check mark prefixes only the label whose index equals the stored workshop.
    Text((if (workshopOf(workshopDelegate) == index) "\u2713 " else "") + label)
}

private fun selectOutput(
    item: JSONObject,
    outputIdDelegate: MutableState<String>
) {
    outputIdDelegate.value = item.getString("item_id")
}

@Composable
private fun RowScope.OutputLabel(
    item: JSONObject,
    outputIdDelegate: MutableState<String>
) {
    // Selection is matched by item_id, so items sharing a name are told apart.
    Text(
        (if (outputIdOf(outputIdDelegate) == item.getString("item_id")) "\u2713 " else "") +
            item.getString("name")
    )
}

fun onOutputQtyChanged(
    it: String,
    outputQtyDelegate: MutableState<String>
) {
    outputQtyDelegate.value = it
}

fun onReasonChanged(
    it: String,
    reasonDelegate: MutableState<String>
) {
    reasonDelegate.value = it
}

// Builds the project request for the chosen output and stores it as the pending call.
private fun startCrafting(
    catalog: List<JSONObject>,
    copy: JSONObject,
    outputIdDelegate: MutableState<String>,
    recipeIdDelegate: MutableState<String>,
    allocationsDelegate: MutableState<String>,
    workshopDelegate: MutableState<Int>,
    outputQtyDelegate: MutableState<String>,
    reasonDelegate: MutableState<String>,
    pendingDelegate: MutableState<Pair<String, JSONObject>?>
) {
    // Throws NoSuchElementException when no catalog item has the selected item_id, such as an
    // empty selection, and pending then stays unchanged.
    val out = catalog.first { it.getString("item_id") == outputIdOf(outputIdDelegate) }
    // Each call draws a fresh request_id. Both versions come from the copy and the catalog item as
    // read now. A non-numeric output quantity throws NumberFormatException before pending is
    // assigned.
    pendingDelegate.value = "/projects" to JSONObject()
        .put("request_id", UUID.randomUUID())
        .put("expected_version", copy.getInt("copy_version"))
        .put("recipe_id", recipeIdOf(recipeIdDelegate))
        .put("materials", JSONArray(allocationsOf(allocationsDelegate)))
        .put("workshop", workshopOf(workshopDelegate))
        .put("output_item_id", outputIdOf(outputIdDelegate))
        .put("output_version", out.getInt("version"))
        .put("output_quantity", outputQtyOf(outputQtyDelegate).toInt())
        .put("confirm_requirements", true)
        .put("justification", reasonOf(reasonDelegate))
}
