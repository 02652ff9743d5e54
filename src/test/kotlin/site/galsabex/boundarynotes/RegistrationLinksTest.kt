/*
 * Plain JVM tests of RegistrationLinks: how long a token may be, which characters it may use, and
 * from which links one is taken.
 */
package site.galsabex.boundarynotes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationLinksTest {
    /**
     * 40 characters drawn from letters, a digit, - and _.
     */
    private val token = "Ab9-_".repeat(8)

    @Test fun tokensAreThirtyTwoToOneHundredTwentyEightSafeCharacters() {
        assertTrue(RegistrationLinks.isToken(token.take(32)))
        assertTrue(RegistrationLinks.isToken("x".repeat(128)))
        assertFalse(RegistrationLinks.isToken(token.take(31)))
        assertFalse(RegistrationLinks.isToken("x".repeat(129)))
        // 31 allowed characters plus = make 32, an accepted length, so only the = makes it fail.
        assertFalse(RegistrationLinks.isToken(token.take(31) + "="))
    }

    @Test fun onlyVerifyLinksOfTheOriginGiveTheirToken() {
        val origin = "https://blog.example"
        // Surrounding spaces are accepted; in the cases below, a wrong scheme, host, explicit
        // port, path or a too-short token each alone makes the link yield null.
        assertEquals(token, RegistrationLinks.tokenFromUrl(" https://blog.example/register/verify?token=$token ", origin))
        assertNull(RegistrationLinks.tokenFromUrl("http://blog.example/register/verify?token=$token", origin))
        assertNull(RegistrationLinks.tokenFromUrl("https://evil.example/register/verify?token=$token", origin))
        assertNull(RegistrationLinks.tokenFromUrl("https://blog.example:8443/register/verify?token=$token", origin))
        assertNull(RegistrationLinks.tokenFromUrl("https://blog.example/register/other?token=$token", origin))
        assertNull(RegistrationLinks.tokenFromUrl("https://blog.example/register/verify?token=short", origin))
        assertNull(RegistrationLinks.tokenFromUrl("not a link", origin))
    }
}
