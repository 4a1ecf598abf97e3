package tech.briteno.solaryscharackters

import org.json.JSONException

/**
 * Unless overridden, image throws IllegalStateException and identity returns null.
 */
interface WorkshopRepository { suspend fun request(token: String, path: String, body: String? = null, method: String = "GET"): String; suspend fun image(token: String, path: String, body: String?): String = error("Image API unavailable"); @Throws(JSONException::class) suspend fun identity(token: String): String? = null }
