// Stand-in for a platform difference, for tests and the start only: Android's HttpURLConnection
// sends PATCH, which the app uses for edits (BritenoApi.request), but the JVM's HttpURLConnection
// under Robolectric refuses the method name. install() adds PATCH to the JVM's list of methods.
package stubs

import java.net.HttpURLConnection

object HttpPatchStandIn {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun install() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        // The JVM's setRequestMethod throws ProtocolException for any name missing from this
        // array.
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }
}
