package tech.briteno.solaryscharackters

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Forwards all arguments unchanged to load.
 */
internal suspend fun runLoad(
    call: suspend (String) -> String,
    busy: MutableState<Boolean>,
    view: MutableState<JSONObject>,
    message: MutableState<String>
) = load(call, busy, view, message)
