/*
 * Lists the target statuses offered for a status: RELEASED gives FAILED or ABORTED, REPORTED gives
 * all three, every other status only RELEASED.
 */
package tech.briteno.solaryscharackters

fun correctionTargets(status: CompletionStatus): List<CompletionStatus> = when (status) {
    CompletionStatus.RELEASED -> listOf(
        CompletionStatus.FAILED,
        CompletionStatus.ABORTED
    )
    CompletionStatus.REPORTED -> listOf(
        CompletionStatus.RELEASED,
        CompletionStatus.FAILED,
        CompletionStatus.ABORTED
    )
    else -> listOf(CompletionStatus.RELEASED)
}
