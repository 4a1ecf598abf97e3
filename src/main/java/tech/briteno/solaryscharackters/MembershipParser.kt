/*
 * Reads JSON text into a MembershipStatus, checking the user id and epoch first.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONObject

object MembershipParser {
    fun parse(text: String): MembershipStatus {
        val body = JSONObject(text)
        val target = body["user_id"] as String
        // Only canonical lowercase UUID text passes, so uppercase input fails require.
        require(UUID.fromString(target).toString() == target)
        // Epoch must be a JSON Int above zero; zero or negatives throw.
        require(body["epoch"] is Int && body["epoch"] as Int > 0)
        return MembershipStatus(
            userId = target,
            epoch = body["epoch"] as Int,
            active = body["active"] as Boolean,
            readmissionAllowed = body["readmission_allowed"] as Boolean,
        )
    }
}
