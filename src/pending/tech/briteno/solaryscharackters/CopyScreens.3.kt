package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun copyScreenLambda37Lambda36() {
}

internal fun copyScreenLambda39Lambda38() {
}

internal fun copyScreenLambda41Lambda40(it: CampaignCopy) {
}

internal fun copyScreenLambda43Lambda42() {
}

internal fun copyScreenLambda45Lambda44(text: String?, first: Boolean, second: Boolean) {
}

internal fun copyScreenLambda47Lambda46() {
}

internal fun copyScreenLambda49Lambda48() {
}

internal fun copyScreenLambda51Lambda50(first: String, second: String) {
}

internal fun copyScreenLambda53Lambda52(index: Int, item: CopyItem?) {
}

internal fun copyScreenLambda55Lambda54() {
}

internal fun copyScreenLambda57Lambda56() {
}

internal fun copyScreenLambda59Lambda58(proposal: CopyProposal, flag: Boolean, text: String) {
}

internal fun copyScreenLambda61Lambda60() {
}

internal fun copyScreenLambda63Lambda62(it: DeathRecord) {
}

internal fun copyScreenLambda65Lambda64() {
}

internal fun copyScreenLambda67Lambda66(it: String) {
}

internal fun copyScreenLambda69Lambda68() {
}

internal fun copyScreenLambda71Lambda70() {
}

internal fun copyScreenLambda73Lambda72(it: CampaignCopy) {
}

internal fun copyScreenLambda75Lambda74(it: CampaignCopy) {
}

internal fun copyScreenLambda77Lambda76(it: String) {
}

/**
 * These accessors read and write Compose state, so any composable reading the value recomposes
 * after a set.
 */
private fun getConfirm(confirmDelegate: MutableState<String>): String {
    return confirmDelegate.value
}

private fun setConfirm(confirmDelegate: MutableState<String>, value: String) {
    confirmDelegate.value = value
}

private fun getRemove(removeDelegate: MutableState<Int?>): Int? {
    return removeDelegate.value
}

private fun setRemove(removeDelegate: MutableState<Int?>, value: Int?) {
    removeDelegate.value = value
}

private fun getDecision(decisionDelegate: MutableState<Pair<CopyProposal, Boolean>>): Pair<CopyProposal, Boolean> {
    return decisionDelegate.value
}

private fun setDecision(decisionDelegate: MutableState<Pair<CopyProposal, Boolean>>, value: Pair<CopyProposal, Boolean>) {
    decisionDelegate.value = value
}

private fun getReason(reasonDelegate: MutableState<String>): String {
    return reasonDelegate.value
}

private fun setReason(reasonDelegate: MutableState<String>, value: String) {
    reasonDelegate.value = value
}

/**
 * The primitive intValue is used, so the tab index is stored without boxing.
 */
private fun getTab(tabDelegate: MutableIntState): Int {
    return tabDelegate.intValue
}

private fun setTab(tabDelegate: MutableIntState, value: Int) {
    tabDelegate.intValue = value
}

// Back navigation: ignored while saving; with an unsaved draft, asks to discard it first.
internal fun handleBack(s: CopyState, onBack: () -> Unit, confirmDelegate: MutableState<String>) {
    // While saving, back does nothing at all: no confirm request and no navigation, so the user
    // stays on this screen until saving ends.
    if (!s.saving) {
        if (s.draft != null) {
            // The draft is kept and onBack is not called on this path; only the confirm state
            // changes to "discard".
            setConfirm(confirmDelegate, "discard")
        } else {
            onBack()
        }
    }
}
