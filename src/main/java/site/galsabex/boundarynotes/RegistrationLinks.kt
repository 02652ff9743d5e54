package site.galsabex.boundarynotes

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// The e-mail link has the form <origin>/register/verify?token=<token>.
object RegistrationLinks {
    private val token = Regex("[A-Za-z0-9_-]{32,128}")

    fun isToken(value: String) = token.matches(value)

    // The token of a verification link on that origin (same scheme, host and port), else null.
    fun tokenFromUrl(url: String, origin: String): String? {
        val link = url.trim().toHttpUrlOrNull() ?: return null
        val site = origin.toHttpUrlOrNull() ?: return null
        if (link.scheme != site.scheme || link.host != site.host || link.port != site.port || link.encodedPath != "/register/verify") return null
        return link.queryParameter("token")?.takeIf(::isToken)
    }
}
