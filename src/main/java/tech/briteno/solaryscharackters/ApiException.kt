/*
 * Carries the non-200 HTTP status of a failed request as an IOException.
 */
package tech.briteno.solaryscharackters

import java.io.IOException

class ApiException(val status: Int) : IOException("HTTP $status")
