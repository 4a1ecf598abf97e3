package tech.briteno.solaryscharackters

private suspend fun CampaignController.refresh(
    state: CampaignState,
    offset: Int,
    append: Boolean,
    t: String,
) {
    when (state.page) {
        CampaignPage.LIST -> {
            // A full page of 50 means more may follow; nextOffset advances by rows received, e.g.
            // 50 + 23 = 73.
            val r = checked(repository.list(t, offset))
            // When appending, entries are deduplicated by id and the earlier copy is kept.
            mutable.value = mutable.value.copy(
                campaigns = ((if (append) state.campaigns else emptyList()) + r).distinctBy { it.id },
                hasMore = r.size == 50,
                nextOffset = offset + r.size,
            )
        }
        CampaignPage.DETAIL -> state.selected?.let {
            mutable.value = mutable.value.copy(
                selected = checked(repository.detail(t, it.id)),
                inviteCode = null,
            )
        }
        CampaignPage.MEMBERS -> state.selected?.let {
            // Mitgliederdaten sind DM-only; autorisierte Existenz vor GM-Route prüfen.
            val selected = checked(repository.detail(t, it.id))
            // A non-DM view is rejected as 403 so it takes the same path as a server denial.
            if (!selected.isDm) throw ApiException(403)
            val r = checked(repository.members(t, it.id, offset))
            mutable.value = mutable.value.copy(
                selected = selected,
                members = ((if (append) state.members else emptyList()) + r).distinctBy { member -> member.id },
                hasMore = r.size == 50,
                nextOffset = offset + r.size,
            )
        }
        else -> Unit
    }
}
