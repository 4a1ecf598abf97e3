package tech.briteno.solaryscharackters

/** Edits the copy directly when allowed, otherwise proposes the change. */
suspend fun saveCopy(
    row: CampaignCopy,
    controller: CopyController,
    body: String,
    t: String,
    c: String
): String {
    // Rows without edit rights become proposals; either way the row id is returned so the caller
    // can reselect it.
    if (row.canEdit) controller.repo.edit(t, c, row.id, body)
    else controller.repo.propose(t, c, row.id, body)
    return row.id
}
