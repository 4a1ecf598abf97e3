package tech.briteno.solaryscharackters

class CampaignControllerSave3(private val d: CampaignDraft, private val controller: CampaignController) {
    suspend operator fun invoke(t: String) {
        val original = d.original
        // Without an original this creates a campaign. Only this branch stores the returned
        // invitation; an update keeps whatever invitation the state already holds.
        if (original == null) {
            val created = controller.checked(controller.repository.create(t, d.payload()))
            controller.mutable.value = controller.mutable.value.copy(page = CampaignPage.DETAIL, selected = created.campaign, draft = null, invitation = created.invitation, notice = "Kampagne erstellt. Bewahre den Einladungscode sicher auf.")
        } else controller.mutable.value = controller.mutable.value.copy(page = CampaignPage.DETAIL, selected = controller.checked(controller.repository.update(t, original.id, d.payload())), draft = null, notice = "Kampagne gespeichert.")
    }
}
