/*
 * Declares the suspending campaign operations, each taking a token first. List and members page
 * through results by an offset, and leave and exclude also take an epoch.
 */
package tech.briteno.solaryscharackters

interface CampaignRepository {
    suspend fun list(token: String, offset: Int): List<Campaign>
    suspend fun detail(token: String, id: String): Campaign
    suspend fun members(token: String, id: String, offset: Int): List<CampaignMember>
    suspend fun create(token: String, body: String): CreatedCampaign
    suspend fun update(token: String, id: String, body: String): Campaign
    suspend fun join(token: String, code: String): Campaign
    suspend fun rotate(token: String, id: String): CampaignInvitation
    /**
     * The three membership calls have default bodies that throw IllegalStateException through
     * error, so any implementation that does not override them fails when they are called.
     */
    suspend fun membership(token: String, id: String): MembershipStatus = error("Membership API unavailable")
    suspend fun leave(token: String, id: String, epoch: Int): MembershipStatus = error("Membership API unavailable")
    suspend fun exclude(token: String, id: String, user: String, epoch: Int): MembershipStatus = error("Membership API unavailable")
}
