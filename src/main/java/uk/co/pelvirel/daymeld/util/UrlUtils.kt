/*
 * Turns user-typed addresses and tap targets into absolute URLs with Android's Uri parser, and
 * reduces a URL to its scheme, host and port.
 */
package uk.co.pelvirel.daymeld.util

import android.net.Uri

object UrlUtils {
    fun normaliseUserUrl(raw: String, defaultUrl: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return defaultUrl
        val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
        val uri = runCatching { Uri.parse(withScheme) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host ?: return null
        if (scheme !in setOf("https", "http") || host.isBlank()) return null
        // Plain http is upgraded to https only for hosts ending in ".co.uk"; other http hosts keep
        // http.
        val upgraded = if (scheme == "http" && host.endsWith(".co.uk")) "https" else scheme
        return uri.buildUpon().scheme(upgraded).build().toString()
    }

    fun originOf(url: String?): String {
        val u = runCatching { Uri.parse(url) }.getOrNull() ?: return "unknown"
        val scheme = u.scheme ?: return "unknown"
        val host = u.host ?: return "unknown"
        val port = if (u.port == -1) "" else ":${u.port}"
        return "$scheme://$host$port"
    }

    fun resolveTapUrl(baseUrl: String?, target: String?): String? {
        if (target.isNullOrBlank()) return null
        val base = runCatching { Uri.parse(baseUrl) }.getOrNull()
        val tapUri = runCatching { Uri.parse(target) }.getOrNull() ?: return null
        if (!tapUri.scheme.isNullOrBlank() || base == null) return tapUri.toString()
        return base.buildUpon()
            .encodedPath(tapUri.encodedPath)
            .encodedQuery(tapUri.encodedQuery)
            .build()
            .toString()
    }
}
