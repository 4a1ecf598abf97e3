/*
 * Loads the item data for one campaign and posts item changes back to it. load gets the campaign
 * detail and the current user, then reads each paged list through pages. It fetches item updates
 * and all member names only for a DM, and checks a non-DM's data before returning one bundle.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

class CampaignItemsApi(private val api: BritenoApi = BritenoApi()) : CampaignItemsRepository {
    // Keeps fetching pages of 50 until a shorter page comes back
    private suspend fun <T> pages(fetch: suspend (Int) -> List<T>): List<T> {
        var offset = 0
        val out = mutableListOf<T>()
        do {
            val page = fetch(offset)
            out += page
            // Offset grows by the count actually returned; a full last page costs one more
            // request, which comes back empty and ends the loop.
            offset += page.size
        } while (page.size == 50)
        return out
    }

    override suspend fun load(token: String, campaign: String): CampaignItemsBundle {
        val id = CopyParser.id(campaign)
        val c = CampaignApi(api).detail(token, campaign)
        val me = JSONObject(api.itemRequest("/auth/me", token))
        val userId = CopyParser.id(me.getString("id"))
        val items = pages { offset -> CampaignItemsParser.items(api.itemRequest("/campaigns/$id/items?offset=$offset&limit=50", token)) }
        val copies = pages { offset -> CopyApi(api).list(token, campaign, offset) }
        val wishes = pages { offset -> CampaignItemsParser.wishes(api.itemRequest("/campaigns/$id/item-wishlists?offset=$offset&limit=50", token)) }
        val updates = if (c.isDm) pages { offset -> CampaignItemsParser.updates(api.itemRequest("/campaigns/$id/item-updates?offset=$offset&limit=50", token)) } else emptyList()
        // For a non-DM, names holds only the current user's own username.
        val names = if (c.isDm) pages { offset -> CampaignApi(api).members(token, campaign, offset) }.associate { it.id to it.username } else mapOf(userId to me.getString("username"))
        // A non-DM may only receive their own wishes and copies
        require(c.isDm || wishes.all { it.authorId == userId } && copies.all { it.ownerId == userId })
        return CampaignItemsBundle(c, userId, items, copies, wishes, updates, names)
    }

    override suspend fun write(token: String, campaign: String, path: String, body: String) {
        // The path is appended straight after the campaign id, with no separator added.
        api.itemRequest("/campaigns/${CopyParser.id(campaign)}$path", token, body, "POST")
    }
}
