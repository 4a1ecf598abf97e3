/*
 * Holds a user id, an epoch and two flags, as built by MembershipParser.parse.
 */
package tech.briteno.solaryscharackters

data class MembershipStatus(
    val userId: String,
    val epoch: Int,
    val active: Boolean,
    val readmissionAllowed: Boolean,
)
