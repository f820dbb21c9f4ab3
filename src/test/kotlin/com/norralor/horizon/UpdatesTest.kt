/*
 * Walks the update flow: an offer at start, the message in Settings, the install-permission
 * request, and the download handed to the package installer. The horizon.standin.updates system
 * property selects which update data the check sees. release clears it after every test, so one
 * test's choice does not carry into the next.
 */
package com.norralor.horizon

import android.content.Intent
import android.provider.Settings
import com.norralor.horizon.stubs.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdatesTest : AppTest() {
    @After
    fun release() {
        System.clearProperty("horizon.standin.updates")
    }

    @Test
    fun aNewerReleaseIsOfferedAtStartThenDownloadedAndHandedToTheInstaller() {
        launch(autoUpdate = true)
        shows("Update available")
        Screen.tap("Later")
        assertFalse("Update available" in Screen.texts())
        Screen.tap("Settings")
        shows("Horizon 1.0.27 is ready to install.")
        Screen.tap("Check for updates")
        // Without install permission, the first tap only opens the unknown-sources settings for
        // this package; the shadow then grants permission, so the second tap downloads.
        shows("Allow Horizon to install apps, then tap again.")
        assertEquals("package:com.norralor.horizon", started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)!!.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Screen.tap("Check for updates")
        val percents = mutableListOf<String>()
        var installer: Intent? = null
        Screen.waitFor {
            // Progress labels are collected on every poll, so percents.last() is the last label
            // seen before the installer intent appeared.
            Screen.texts().filter { it.startsWith("Downloading") }.forEach { percents += it }
            started(Intent.ACTION_VIEW)?.let { installer = it } != null
        }
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // Exactly 262,144 bytes must be readable through the URI given to the installer.
        assertEquals(262144, app.contentResolver.openInputStream(installer!!.data!!)!!.use { it.readBytes().size })
        assertEquals("Downloading 100%", percents.last())
    }

    @Test
    fun withNothingNewerTheCheckSaysLatestAndOffersNothing() {
        System.setProperty("horizon.standin.updates", "updates-current")
        launch(autoUpdate = true)
        Screen.tap("Settings")
        Screen.tap("Check for updates")
        shows("Horizon is up to date")
        assertFalse("Update available" in Screen.texts())
    }
}
