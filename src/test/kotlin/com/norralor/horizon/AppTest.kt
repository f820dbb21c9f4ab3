package com.norralor.horizon

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.stubs.MediaStoreStandIn
import com.norralor.horizon.stubs.Screen
import com.norralor.horizon.stubs.StandIn
import com.norralor.horizon.ui.Playback
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** The app as a user starts it, with the stand-ins for the network and the media store. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var gallery: MediaStoreStandIn
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val vm: ClipViewModel get() = ViewModelProvider(activity)[ClipViewModel::class.java]

    @Before
    fun standIns() {
        // Libraries keep the first test's Application (its folders) for the whole run, as a process has only one:
        // Lifecycle for every later view model, FileProvider for the folders it shares.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        StandIn.start()
        gallery = MediaStoreStandIn.install(File(app.cacheDir, "gallery"))
    }

    /** Closes the app, so its windows don't stay on the next test's screen. */
    @After
    fun close() {
        // The player lives for the process; its thread ends with the test, so it goes now.
        Playback.release(app)
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Robolectric clears the main thread's pending frame callbacks between tests, while Compose's frame clock,
        // kept for the whole run, would still wait for the one it asked for: the frames run out first.
        repeat(50) { Screen.idle() }
    }

    /**
     * Starts the app, with a link shared into it (ACTION_SEND text) or opened with it (ACTION_VIEW). The update
     * check at start is off unless asked for: its offer would cover the screen.
     */
    fun launch(shared: String? = null, opened: String? = null, autoUpdate: Boolean = false): MainActivity {
        Prefs.set(app, Prefs.AUTO_UPDATE, autoUpdate)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent(shared, opened)).setup()
        Screen.idle()
        return activity
    }

    fun intent(shared: String? = null, opened: String? = null) = Intent(app, MainActivity::class.java).apply {
        shared?.let { setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        opened?.let { setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
    }

    /** The last activity the app started with this action (the notification permission request comes first). */
    fun started(action: String): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull { it.action == action }

    fun shows(text: String) = Screen.waitFor { text in Screen.texts() }
}
