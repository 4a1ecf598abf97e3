/*
 * Keeps a version floor in a StateFlow, exposed as minimum, and stores it in a file. attach loads
 * the stored floor, requireVersion raises and saves it, and blocked compares it with
 * BuildConfig.VERSION_CODE. Both writers lock the object, and a raise made before attach stays in
 * memory only.
 */
package tech.briteno.solaryscharackters

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The lowest version code the server or the manifest still accepts. It only ever rises and is kept
 * in a file, so a forced update stays in force across restarts until a newer build is installed.
 */
object UpdateGate {
    private val mutable = MutableStateFlow(0)
    val minimum: StateFlow<Int> = mutable.asStateFlow()
    @Volatile private var file: File? = null

    fun attach(target: File) = synchronized(this) {
        file = target
        // A missing, empty or non-numeric file reads as 0, so it never lowers the floor.
        val stored = runCatching { target.readText().trim().toInt() }.getOrDefault(0)
        if (stored > mutable.value) mutable.value = stored
    }

    fun requireVersion(code: Int) = synchronized(this) {
        if (code <= mutable.value) return@synchronized
        mutable.value = code
        file?.let { target -> runCatching { target.writeText(code.toString()) } }
    }

    /** 58 is this build's version code, so any minimum above it blocks normal server calls. */
    fun blocked(): Boolean = mutable.value > BuildConfig.VERSION_CODE
}
