/*
 * Checks for, downloads and verifies app updates, and publishes progress through a single
 * UpdateState flow. check fetches the manifest, parses it with AndroidRelease.parse, rejects
 * regressions against the release already held, and persists the raw manifest so that init can
 * restore it after a restart. download streams the APK into a part file and verifies its length,
 * hash, package, version code and signers before renaming it to candidate.apk. verifyForInstall
 * repeats these checks before installation. The busy flag keeps check and download from
 * overlapping.
 */
package tech.briteno.solaryscharackters

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the whole stream but throws IllegalArgumentException as soon as the total would exceed
 * max, so a cap of 65536 accepts exactly 65536 bytes and rejects 65537.
 */
internal fun InputStream.readBytesBounded(max: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        require(output.size() + read <= max)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}


class AppUpdater(app: Application) : AndroidViewModel(app) {
    private val folder = File(app.cacheDir, "verified-updates").apply { mkdirs() }
    internal val metadata = File(app.noBackupFilesDir, "update-manifest.json")
    val apk = File(folder, "candidate.apk")
    internal val part = File(folder, "download.part")
    internal val mutable = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    private var job: Job? = null
    /**
     * An unforced check runs at most once per view model; show forces another.
     */
    private var checked = false
    internal var openConnectionForTest: ((String) -> HttpsURLConnection)? = null

    init {
        UpdateGate.attach(File(app.noBackupFilesDir, "minimum-version.txt"))
        // A part file left by an interrupted download is not reused, so it is discarded on
        // startup.
        part.delete()
        // A missing, unreadable or no longer valid cached manifest becomes null and is ignored;
        // parse uses the current time, so the publish-time check is applied again.
        val cached = runCatching {
            if (metadata.exists()) AndroidRelease.parse(metadata.readText(), app.packageName) else null
        }.getOrNull()
        if (cached != null) {
            UpdateGate.requireVersion(cached.minimum)
            // The cached release is shown with a refreshing message; if it is not newer than this
            // build, any stale candidate APK is deleted.
            if (cached.isUpdate(BuildConfig.VERSION_CODE)) mutable.value = UpdateState(cached, message = "Updateprüfung wird aktualisiert.")
            else apk.delete()
        }
    }

    internal fun connection(url: String) = (openConnectionForTest?.invoke(url) ?: (URL(url).openConnection() as HttpsURLConnection)).apply {
        // Redirects are not followed, so a 3xx response fails the 200 check instead of leaving the
        // requested URL.
        instanceFollowRedirects = false
        connectTimeout = 10000; readTimeout = 10000
        setRequestProperty("X-Briteno-Version-Code", BuildConfig.VERSION_CODE.toString())
    }

    fun check(force: Boolean = false) {
        val current = mutable.value
        if (current.busy || (!force && checked)) return
        checked = true
        mutable.value = current.copy(busy = true, message = "Versionsprüfung …")
        job = viewModelScope.launch {
            try {
                val verified = withContext(Dispatchers.IO) {
                    val c = connection("https://downloads.updates.example/releases.json")
                    try {
                        if (c.responseCode != 200) throw ApiException(c.responseCode)
                        val text = c.inputStream.use { input -> input.readBytesBounded(65_536).toString(Charsets.UTF_8) }
                        AndroidRelease.parse(text, getApplication<Application>().packageName)
                    } finally { c.disconnect() }
                }
                val old = mutable.value.release
                // Reject downgrades and a changed artifact under an already known version code
                require(old == null || verified.code >= old.code)
                require(old == null || verified.minimum >= old.minimum)
                // With an old release at code 60, a new manifest for code 60 is accepted only if
                // hash, size and signer are unchanged; code 61 is accepted regardless of those
                // fields.
                require(old == null || verified.code != old.code || (verified.sha == old.sha && verified.size == old.size && verified.signer == old.signer))
                withContext(Dispatchers.IO) {
                    // Writing a temporary file and then renaming it keeps a half-written manifest
                    // from replacing the stored one; a failed rename throws, and the state keeps
                    // the old release.
                    val temporaryMetadata = File(metadata.parentFile, "update-manifest.tmp")
                    temporaryMetadata.writeText(verified.raw)
                    kotlin.check(temporaryMetadata.renameTo(metadata))
                }
                UpdateGate.requireVersion(verified.minimum)
                mutable.value = UpdateState(
                    release = verified,
                    message = if (verified.isUpdate(BuildConfig.VERSION_CODE)) null else "Briteno ist aktuell.",
                    requested = mutable.value.requested
                )
                if (!verified.isUpdate(BuildConfig.VERSION_CODE)) apk.delete()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(message = "Updateprüfung momentan nicht möglich. Später erneut versuchen.")
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    fun download() {
        val release = mutable.value.release ?: return
        if (mutable.value.busy || !release.isUpdate(BuildConfig.VERSION_CODE)) return
        mutable.value = mutable.value.copy(busy = true, progress = 0, installable = false, message = "Download läuft …", dismissed = false)
        job = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The earlier candidate is removed first, so apk exists again only after the
                    // full verification below.
                    part.delete(); apk.delete()
                    val c = connection(release.url)
                    try {
                        if (c.responseCode != 200) throw ApiException(c.responseCode)
                        val declared = c.contentLengthLong
                        // A declared length, when present, must equal the manifest size; -1 means
                        // unknown and is bounded while copying instead.
                        require(declared == -1L || declared == release.size)
                        c.inputStream.use { input ->
                            part.outputStream().use { output ->
                                val buffer = ByteArray(65_536)
                                var copied = 0L
                                while (true) {
                                    // Lets cancel stop the loop between reads by throwing
                                    // CancellationException into the handler below.
                                    ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    copied += read
                                    // Stops as soon as the stream exceeds the manifest size; a
                                    // stream that is too short is caught by validateBytes.
                                    require(copied <= release.size)
                                    output.write(buffer, 0, read)
                                    mutable.value = mutable.value.copy(progress = copied)
                                }
                            }
                        }
                        ensureActive()
                        release.validateBytes(part)
                        validateApk(part, release)
                        // The rename is the last step, so candidate.apk appears only once size,
                        // hash, package, version and signers all match.
                        kotlin.check(part.renameTo(apk))
                    } finally { c.disconnect() }
                }
                mutable.value = mutable.value.copy(busy = false, installable = true, message = "Datei, Paket und Signatur geprüft. Installation persönlich bestätigen.")
            } catch (error: CancellationException) {
                // NonCancellable lets the file cleanup and the state update finish even though the
                // coroutine is already cancelled.
                withContext(NonCancellable) {
                    part.delete(); apk.delete()
                    mutable.value = mutable.value.copy(busy = false, progress = 0, installable = false, message = "Download abgebrochen.")
                }
                throw error
            } catch (_: Exception) {
                part.delete(); apk.delete()
                mutable.value = mutable.value.copy(busy = false, installable = false, message = "Download oder Prüfung fehlgeschlagen. Keine Installation. Erneut versuchen.")
            }
        }
    }

    // The archive must be a newer build of this package, signed by the announced and the installed signer
    fun validateApk(file: File, release: AndroidRelease) {
        val manager = getApplication<Application>().packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = manager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("Invalid APK")
        val installed = manager.getPackageInfo(getApplication<Application>().packageName, flags)
        val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        require(info.packageName == release.packageName && info.packageName == installed.packageName)
        require(archiveCode == release.code.toLong() && archiveCode > BuildConfig.VERSION_CODE)
        // The archive must carry exactly one signer digest, equal to the manifest's, and the
        // installed app must have the same set, so a changed signing key is rejected.
        require(info.signersOf() == setOf(release.signer) && installed.signersOf() == info.signersOf())
    }

    private fun PackageInfo.signersOf(): Set<String> {
        // Each certificate is hashed with SHA-256 into lowercase hex, the same form as the
        // manifest's signer_sha256.
        val certificates = when { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> signingInfo!!.apkContentsSigners; else -> @Suppress("DEPRECATION") signatures!! }
        return certificates.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Installation relies on a fresh check of the stored candidate.apk rather than on the
     * installable flag alone; it throws when no release is known.
     */
    fun verifyForInstall() { val release = mutable.value.release ?: error("No release"); release.validateBytes(apk); validateApk(apk, release) }
    /**
     * Cancelling reaches the download's CancellationException handler, which deletes both files
     * and sets the final message.
     */
    fun cancel() { job?.cancel(); mutable.value = mutable.value.copy(message = "Download wird beendet …") }
    fun dismiss() { if (!UpdateGate.blocked()) mutable.value = mutable.value.copy(dismissed = true) }
    fun show() { mutable.value = mutable.value.copy(requested = true, dismissed = false); check(force = true) }
    /**
     * After a failed install, installable stays true only if candidate.apk is still present.
     */
    fun installResult(success: Boolean) { if (success) apk.delete(); mutable.value = mutable.value.copy(installable = !success && apk.exists(), message = if (success) "Update installiert." else "Installation abgebrochen oder abgelehnt. Erneut versuchen oder Downloadseite öffnen.") }
    fun installError() { mutable.value = mutable.value.copy(message = "Installation konnte nicht geöffnet werden. Berechtigung prüfen oder Downloadseite verwenden.") }
    override fun onCleared() { job?.cancel(); super.onCleared() }
}

/** The check MainActivity runs once its content is composed. */
fun runUpdateCheck(updater: AppUpdater) = updater.check()
