package tech.briteno.solaryscharackters

/**
 * What the update dialog shows: the verified release, a status line, a running check or download
 * with its byte count, a downloaded and verified archive (installable), and whether the user
 * dismissed the dialog or asked for it.
 */
data class UpdateState(
    val release: AndroidRelease? = null,
    val message: String? = null,
    val busy: Boolean = false,
    val progress: Long = 0,
    val installable: Boolean = false,
    val dismissed: Boolean = false,
    val requested: Boolean = false,
) {
    /** The dialog offers the install step once a verified archive is ready. */
    val ready: Boolean get() = installable
}
