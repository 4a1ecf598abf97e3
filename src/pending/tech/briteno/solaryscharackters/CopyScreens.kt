package tech.briteno.solaryscharackters

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

// Row callbacks that ignore the selected copy.
fun onCopyRowSelected(copy: CampaignCopy) = Unit

fun onCopyRowDismissed(copy: CampaignCopy) = Unit

private fun copyRouteState(stateDelegate: State<CopyState>): CopyState = stateDelegate.value

@Composable
fun copyRouteRow(
    controller: CopyController,
    stateDelegate: State<CopyState>,
    row: CampaignCopy,
    actionSummary: @Composable (CampaignCopy) -> Unit,
) {
    actionSummary(row)
    // Keying by row id ties the remembered callbacks below to this row, so they are not reused for
    // a different row when the list changes.
    key(row.id) {
        val copyLiving = row.status == "living"
        val assignment = row.activeAssignment
        // Usable items are only offered for a living copy in an active assignment of an active owner.
        if (copyLiving && assignment && row.ownerActive) {
            row.inventory
                .filter { usageDefinition47(it.definitionSnapshot) != null }
                .forEach { item ->
                    Text(item.name)
                    ItemUsage47(
                        item.id,
                        item.definitionSnapshot,
                        remember(controller, row) {
                            { itemId, payload -> controller.useItem(row, itemId, payload) }
                        },
                        remember(controller) { controller::dismissItemUsage },
                    )
                }
        }
        // Reading the State value here makes this row recompose when the copy state changes.
        val state = copyRouteState(stateDelegate)
        // Return is offered only to the DM, and only while the living copy is outside an active
        // assignment.
        if (state.campaign?.isDm == true && copyLiving && !assignment) {
            ReturnRevived45(
                row.version,
                remember(controller, row) {
                    { expectedVersion -> controller.returnRevived(row, expectedVersion) }
                },
                remember(controller) { controller::dismissReturnRevived },
            )
        }
        // Always shown; the first argument is true only for an editable copy in an active
        // assignment of an active owner.
        Progression44(
            row.canEdit && assignment && row.ownerActive,
            row.version,
            remember(controller, row) {
                { expectedVersion -> controller.applyProgression(row, expectedVersion) }
            },
            remember(controller) { controller::dismissProgression },
        )
    }
}

@Composable
fun copyRouteSnapshotImage(controller: CopyController, image: String) {
    SnapshotImage49(
        image,
        remember(controller) { controller::openSnapshotImage },
    )
}
