package tech.briteno.solaryscharackters

/** Loads the copies of a campaign from the repository. */
suspend fun loadCopies(
    controller: CopyController,
    t: String,
    c: Campaign,
    it: Int
): List<CampaignCopy> = controller.repo.list(t, c.id, it)
