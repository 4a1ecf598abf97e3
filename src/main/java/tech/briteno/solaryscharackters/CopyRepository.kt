/*
 * Declares the suspend operations for reading and changing campaign copies, their events, archive
 * and death records, and proposals, returning model objects, raw strings or nothing. Eight members
 * have no body, so every implementation must supply them; the rest have default bodies that throw
 * IllegalStateException. A call to one of these on an implementation that does not override it
 * therefore fails instead of returning. All members suspend, so callers must run inside a
 * coroutine.
 */
package tech.briteno.solaryscharackters

/**
 * Each call takes the token first and, except image, the campaign it acts within.
 */
interface CopyRepository {
    /**
     * Like edit and events below, this has no default, so each implementation must provide it.
     */
    suspend fun list(token: String, campaign: String, offset: Int): List<CampaignCopy>
    suspend fun assign(token: String, campaign: String, body: String): CampaignCopy
    suspend fun detail(token: String, campaign: String, id: String): CampaignCopy
    suspend fun edit(token: String, campaign: String, id: String, body: String): CampaignCopy
    suspend fun events(token: String, campaign: String, id: String, offset: Int): List<CopyEvent>

    // Optional endpoints: implementations that lack them fail with these messages.
    suspend fun usage(
        token: String,
        campaign: String,
        id: String,
        suffix: String,
        body: String?
    ): String = throw IllegalStateException("Usage unavailable")
    /**
     * This and its neighbours accept a null body and return an unparsed String.
     */
    suspend fun returnRevived(token: String, campaign: String, id: String, body: String?): String =
        throw IllegalStateException("Return unavailable")
    suspend fun progression(token: String, campaign: String, id: String, body: String?): String =
        throw IllegalStateException("Progression unavailable")
    suspend fun image(token: String, id: String): String = throw IllegalStateException("Image unavailable")
    suspend fun resurrect(token: String, campaign: String, archive: String, body: String) {
        throw IllegalStateException("Resurrection unavailable")
    }
    /**
     * archive and archiveDetail throw the same message, so the message alone cannot tell which one
     * failed.
     */
    suspend fun archive(token: String, campaign: String, offset: Int): List<DeathRecord> =
        throw IllegalStateException("Archive API unavailable")
    suspend fun archiveDetail(token: String, campaign: String, id: String): DeathRecord =
        throw IllegalStateException("Archive API unavailable")
    suspend fun declareDeath(
        token: String,
        campaign: String,
        id: String,
        version: Int,
        reason: String
    ): DeathRecord = throw IllegalStateException("Death API unavailable")
    /**
     * propose, proposals and decide have no default body even though they come after the optional
     * block.
     */
    suspend fun propose(token: String, campaign: String, id: String, body: String)
    suspend fun proposals(
        token: String,
        campaign: String,
        id: String,
        offset: Int
    ): List<CopyProposal>

    suspend fun decide(token: String, campaign: String, id: String, proposal: String, body: String)
}
