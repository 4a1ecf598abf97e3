package tech.briteno.solaryscharackters

import org.json.JSONObject

/**
 * Every field has a default, so MoneyState() is an idle, empty state.
 */
data class MoneyState(
    val campaign: Campaign? = null,
    val quest: String? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val reviewRequired: Boolean = false,
    val error: String? = null,
    val recipients: List<JSONObject> = emptyList(),
    val offers: List<JSONObject> = emptyList(),
    val wallets: Map<String, Long> = emptyMap(),
)
