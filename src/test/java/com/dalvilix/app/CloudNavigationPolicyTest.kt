/*
 * Pins the contract of CloudNavigationPolicy with plain JUnit. shouldBlock takes the allowed
 * origin, a URL and a main-frame flag. origin cuts a URL down to its scheme, host and any port
 * written in it.
 */
package com.dalvilix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudNavigationPolicyTest {
    private val allowed = "https://app.example"

    @Test
    fun mainFrameLoadsPassOnlyOnTheAllowedSchemeHostAndPort() {
        // A sub-frame load to another host is not blocked; only main-frame loads are judged.
        assertFalse(CloudNavigationPolicy.shouldBlock(allowed, "https://elsewhere.example/", false))
        // A URL holding a raw space is blocked, even on the allowed host.
        assertTrue(CloudNavigationPolicy.shouldBlock(allowed, "https://app.example/a b", true))
        assertTrue(CloudNavigationPolicy.shouldBlock(allowed, "http://app.example/", true))
        assertTrue(CloudNavigationPolicy.shouldBlock(allowed, "https://app.example.evil/", true))
        assertTrue(CloudNavigationPolicy.shouldBlock(allowed, "https://app.example:8443/", true))
        // The explicit port 443 is the https default, so it matches the allowed origin, which
        // names no port, while 8443 does not.
        assertFalse(CloudNavigationPolicy.shouldBlock(allowed, "https://app.example:443/play", true))
    }

    @Test
    fun originKeepsOnlyAnExplicitPort() {
        assertEquals("https://app.example", CloudNavigationPolicy.origin("https://app.example/play?x=1"))
        // The path is dropped, but the written port 8787 stays in the result.
        assertEquals("http://127.0.0.1:8787", CloudNavigationPolicy.origin("http://127.0.0.1:8787/"))
    }
}
