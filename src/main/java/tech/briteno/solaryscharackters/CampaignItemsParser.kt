/*
 * Turns JSON array text into catalog items, wishes and updates, reusing one item reader for all. A
 * bad or out-of-range field throws, so one bad element fails the whole list.
 */
package tech.briteno.solaryscharackters

import org.json.JSONArray
import org.json.JSONObject

object CampaignItemsParser {
    private fun JSONObject.id(k: String) = CopyParser.id(getString(k))

    /**
     * A non-Int JSON value fails the cast; a value below min (default 1) fails require.
     */
    private fun JSONObject.readIntAtLeast(k: String, min: Int = 1): Int {
        val value = get(k) as Int
        require(value >= min)
        return value
    }

    private fun <T> JSONArray.array(f: (JSONObject) -> T) = List(length()) { f(getJSONObject(it)) }

    fun item(o: JSONObject) = CatalogItem(
        o.id("item_id"),
        o.readIntAtLeast("version"),
        o.getString("name"),
        o.getString("description"),
        o.getString("category"),
    )

    fun items(text: String) = JSONArray(text).array { item(it) }

    /**
     * Each line's item comes from a copy of its snapshot, with item_id and version taken from the
     * line itself.
     */
    fun wishes(text: String) = JSONArray(text).array { o ->
        ItemWish(
            o.id("id"),
            o.id("copy_id"),
            o.id("author_id"),
            o.getString("reason"),
            o.getJSONArray("lines").array { l ->
                val value = JSONObject(l.getJSONObject("snapshot").toString())
                    .put("item_id", l.id("item_id"))
                    .put("version", l.readIntAtLeast("version"))
                // Quantity stays at most 1000000 and granted never exceeds it; granted is positive
                // only when approved, so approved with 0 granted throws.
                WishLine(
                    l.id("id"),
                    item(value),
                    l.readIntAtLeast("quantity"),
                    l.getString("status").also { s -> require(s in listOf("pending", "approved", "rejected")) },
                    l.readIntAtLeast("granted_quantity", 0),
                    if (l.isNull("decision_reason")) null else l.getString("decision_reason"),
                    l.get("can_decide") as Boolean,
                ).also { require(it.quantity <= 1000000 && it.granted <= it.quantity && (it.status == "approved" && it.granted > 0 || it.status != "approved" && it.granted == 0)) }
            },
        )
    }

    /**
     * Selected may be null; decisions become a set of version numbers.
     */
    fun updates(text: String) = JSONArray(text).array { o ->
        CatalogUpdate(
            item(o.getJSONObject("latest")),
            if (o.isNull("selected")) null else item(o.getJSONObject("selected")),
            o.getJSONArray("decisions").array { it.readIntAtLeast("version") }.toSet(),
        )
    }
}
