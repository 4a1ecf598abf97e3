package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Forwards all arguments unchanged to progressionLoad.
 */
internal suspend fun runLoad(
    call: suspend (String?) -> String,
    busy: MutableState<Boolean>,
    view: MutableState<JSONObject?>,
    message: MutableState<String?>
) = progressionLoad(call, busy, view, message)
