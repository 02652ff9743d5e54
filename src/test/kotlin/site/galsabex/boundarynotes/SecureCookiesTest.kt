package site.galsabex.boundarynotes

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SecureCookiesTest {
    private val site = "https://blog.example/".toHttpUrl()
    private fun cookie(name: String, lifeMillis: Long) = Cookie.Builder().name(name).value("v").hostOnlyDomain("blog.example")
        .expiresAt(System.currentTimeMillis() + lifeMillis).secure().build()
    // A new jar reads what the app's storage kept, as after a restart (stored as a set: no order).
    private fun kept() = SecureCookies(RuntimeEnvironment.getApplication()).loadForRequest(site).map { it.name }.toSet()

    @Test fun cookiesAreKeptUntilTheyExpireOrAreCleared() {
        val jar = SecureCookies(RuntimeEnvironment.getApplication())
        jar.saveFromResponse(site, listOf(cookie("sid", 60_000), cookie("csrf", 60_000), cookie("soon", 50)))
        Thread.sleep(100)
        assertEquals(setOf("sid", "csrf"), kept())
        // An answer that expires a cookie (as sign-out does) replaces it.
        jar.saveFromResponse(site, listOf(cookie("csrf", -1000)))
        assertEquals(setOf("sid"), kept())
        jar.clear()
        assertEquals(emptySet<String>(), kept())
    }
}
