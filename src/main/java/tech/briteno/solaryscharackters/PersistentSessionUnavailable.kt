/*
 * An internal IOException whose message is always "Persistent session unsupported".
 */
package tech.briteno.solaryscharackters

import java.io.IOException

internal class PersistentSessionUnavailable : IOException("Persistent session unsupported")
