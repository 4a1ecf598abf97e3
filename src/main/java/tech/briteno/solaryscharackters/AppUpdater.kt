package tech.briteno.solaryscharackters

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads to end of stream without closing it. Throws IllegalArgumentException as soon as the total
 * would exceed max.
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
