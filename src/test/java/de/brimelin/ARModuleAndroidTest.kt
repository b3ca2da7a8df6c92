/*
 * Checks through the test host that openAR resolves true after starting a Scene Viewer link aimed
 * at the Google app. It also checks that openAR rejects when that app is missing or disabled, or
 * when the start throws. Each test installs only the packages it needs.
 */
package de.brimelin

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val MODEL = "https://cdn.example.com/models/guitar.glb"

@RunWith(RobolectricTestRunner::class)
class ARModuleAndroidTest {
    private val host = ReactHost()

    /**
     * Arguments go in positionally by reflection: model URL, title, then the promise last.
     */
    private fun openAR(title: String?) = RecordingPromise().also { host.call("ARModuleAndroid", "openAR", MODEL, title, it) }

    @Test
    fun opensTheModelInSceneViewerThroughTheGoogleApp() {
        Device.install(GOOGLE_APP)

        assertEquals(true, openAR("Red Guitar").value)
        // single() also fails if any service was started, since startedIntents drains services as
        // well as activities.
        val intent = Device.startedIntents().single()
        assertEquals(GOOGLE_APP, intent.`package`)
        // Equality means NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        val uri = intent.data!!
        // Clearing the query leaves the bare endpoint, so the parameters are checked one by one
        // below, whatever their order.
        assertEquals("https://arvr.google.com/scene-viewer/1.1", uri.buildUpon().clearQuery().build().toString())
        assertEquals(MODEL, uri.getQueryParameter("file"))
        assertEquals("ar_preferred", uri.getQueryParameter("mode"))
        assertEquals("false", uri.getQueryParameter("resizable"))
        assertEquals("Red Guitar", uri.getQueryParameter("title"))
    }

    @Test
    fun rejectsAndStartsNothingWithoutAnEnabledGoogleApp() {
        // The first call runs with nothing installed, and the second with the package present but
        // disabled.
        assertEquals("GOOGLE_APP_UNAVAILABLE", openAR("Red Guitar").code)
        Device.install(GOOGLE_APP, enabled = false)
        assertEquals("GOOGLE_APP_UNAVAILABLE", openAR("Red Guitar").code)
        assertTrue(Device.startedIntents().isEmpty())
    }

    @Test
    fun leavesTheTitleOutWhenNoneIsGiven() {
        Device.install(GOOGLE_APP)

        assertEquals(true, openAR(null).value)
        assertNull(Device.startedIntents().single().data!!.getQueryParameter("title"))
    }

    @Test
    fun rejectsWhenTheStartFails() {
        Device.install(GOOGLE_APP)
        // With checkActivities on, startActivity throws when no activity resolves the intent, and
        // installing GOOGLE_APP here adds no activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        assertEquals("INTENT_ERROR", openAR("Red Guitar").code)
    }
}
