/*
 * Checks that openCustomTab starts a view of the page carrying a Custom Tabs session and then a
 * bind intent for Chrome, but only while an activity is resumed. Also checks that isAvailable
 * resolves true only for an enabled https browser that offers the Custom Tabs connection service.
 */
package de.brimelin

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val PAGE = "https://shop.example.com/faq"

@RunWith(RobolectricTestRunner::class)
class CustomTabsManagerTest {
    private val host = ReactHost()

    /**
     * A rejection leaves value null, so it fails both the true and false checks.
     */
    private fun isAvailable() = RecordingPromise().also { host.call("CustomTabsManager", "isAvailable", it) }.value

    @Test
    fun opensThePageAsACustomTabAndBindsChrome() {
        // Without a resumed activity nothing is started, as the next test shows.
        host.resume()
        host.call("CustomTabsManager", "openCustomTab", PAGE)

        // This order holds because startedIntents lists activities before services.
        val (tab, bind) = Device.startedIntents()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse(PAGE), tab.data)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // The -1 default makes a missing extra fail instead of matching.
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1))
        assertEquals(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION, bind.action)
        assertEquals(CHROME, bind.`package`)
    }

    @Test
    fun opensNothingWithoutAForegroundActivity() {
        host.call("CustomTabsManager", "openCustomTab", PAGE)

        assertTrue(Device.startedIntents().isEmpty())
    }

    @Test
    fun isAvailableWithAnEnabledBrowserThatOffersCustomTabs() {
        Device.install(CHROME, browser = true)

        assertEquals(true, isAvailable())
    }

    @Test
    fun isNotAvailableWithoutAnEnabledBrowserThatOffersCustomTabs() {
        assertEquals(false, isAvailable())
        // This browser handles https but has no Custom Tabs service. The next one has both but is
        // disabled.
        Device.install("org.example.plain", browser = true, customTabs = false)
        assertEquals(false, isAvailable())
        Device.install("org.example.disabled", enabled = false, browser = true)
        assertEquals(false, isAvailable())
    }
}
