/*
 * Turns JSON response text into campaign, member and invitation values, checking each field's type
 * and shape as it reads. The private helpers read a key as a string and then validate it with
 * require, so malformed input throws instead of producing a partial object. list and created reuse
 * campaign by re-serialising nested objects.
 */
package tech.briteno.solaryscharackters

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object CampaignParser {
    private fun JSONObject.string(key: String) = this[key] as? String ?: error("Invalid campaign response")
    /**
     * Only canonical lowercase UUID text passes: uppercase input parses, but its toString differs,
     * so it is rejected.
     */
    private fun JSONObject.id(key: String) = string(key).also { require(UUID.fromString(it).toString() == it) }
    private fun JSONObject.role(key: String) = string(key).also { require(it == "dm" || it == "player") }

    fun campaign(text: String): Campaign {
        val o = JSONObject(text)
        return Campaign(o.id("id"), o.string("name"), o.string("description"), o.role("my_role"), o.string("created_at"), o.optString("status", "active").also { require(it == "active" || it == "dormant") }, o.optString("progression_mode", ""))
    }

    fun list(text: String) = JSONArray(text).let { array ->
        (0 until array.length()).map { campaign(array.getJSONObject(it).toString()) }
    }

    fun members(text: String) = JSONArray(text).let { array ->
        (0 until array.length()).map { item ->
            val member = array.getJSONObject(item)
            CampaignMember(
                member.id("user_id"),
                member.string("username"),
                member.role("role"),
                member.string("joined_at"),
                when {
                    // A missing epoch maps to 0, and a present epoch must be positive, so an
                    // explicit 0 is rejected.
                    !member.has("epoch") -> 0
                    else -> member.getInt("epoch").also { value -> require(value > 0) }
                },
            )
        }
    }

    /**
     * The code must be exactly 43 characters, each a letter, digit, underscore or hyphen.
     */
    private fun JSONObject.code() = string("invitation_code").also { require(it.matches(Regex("[A-Za-z0-9_-]{43}"))) }

    fun created(text: String): CreatedCampaign {
        val o = JSONObject(text)
        return campaign(o.getJSONObject("campaign").toString()).also { require(it.isDm) }.let {
            CreatedCampaign(it, CampaignInvitation(it.id, o.code()))
        }
    }

    fun invitation(text: String) = JSONObject(text).let { CampaignInvitation(it.id("campaign_id"), it.code()) }
}
