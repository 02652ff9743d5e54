package site.galsabex.boundarynotes

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The cookie jar of [BlogApi], kept in the app's private storage so that a session outlives a
 * restart. Expired cookies are dropped on every read and write.
 */
class SecureCookies(context: Context) : CookieJar {
    private val store = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val origin = "https://blog.example".toHttpUrl()
    private val cookies = store.getStringSet("all", emptySet())!!.mapNotNull { Cookie.parse(origin, it) }.toMutableList()

    @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces the one with the same name, domain and path.
        this.cookies.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
        this.cookies += cookies
        persist()
    }

    @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (cookies.any { it.expiresAt < System.currentTimeMillis() }) persist()
        return cookies.filter { it.matches(url) }
    }

    @Synchronized fun clear() { cookies.clear(); persist() }

    private fun persist() {
        cookies.removeAll { it.expiresAt < System.currentTimeMillis() }
        store.edit().putStringSet("all", cookies.map(Cookie::toString).toSet()).apply()
    }
}
