package tech.briteno.solaryscharackters

// Zustand der Kopien-Ansicht samt Archiv der Todesfälle.
data class CopyState(
    val campaign: Campaign? = null,
    val rows: List<CampaignCopy> = emptyList(),
    val selected: CampaignCopy? = null,
    val proposals: List<CopyProposal> = emptyList(),
    val events: List<CopyEvent> = emptyList(),
    val originals: List<BritenoCharacter> = emptyList(),
    val assigning: Boolean = false,
    val source: String? = null,
    val inventory: Boolean = false,
    val equipment: Boolean = false,
    val draft: CopyDraft? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val uncertain: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val archiveMode: Boolean = false,
    val archiveRows: List<DeathRecord> = emptyList(),
    val archiveId: String? = null,
    val archiveSelected: DeathRecord? = null,
    val deathConfirm: Boolean = false,
    val deathReason: String = "",
)
