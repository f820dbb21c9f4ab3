package com.norralor.horizon

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.norralor.horizon.stubs.MediaStoreStandIn
import com.norralor.horizon.stubs.Screen
import com.norralor.horizon.stubs.StandIn
import java.io.File
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        // Lifecycle keeps the first test's Application for every later view model; a process has only one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        StandIn.start()
        gallery = MediaStoreStandIn.install(File(app.cacheDir, "gallery"))
    }

    /** Starts the app, with a link shared into it (ACTION_SEND text) or opened with it (ACTION_VIEW). */
    fun launch(shared: String? = null, opened: String? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent(shared, opened)).setup()
        Screen.idle()
        return activity
    }

    fun intent(shared: String? = null, opened: String? = null) = Intent(app, MainActivity::class.java).apply {
        shared?.let { setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        opened?.let { setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
    }

    fun shows(text: String) = Screen.waitFor { text in Screen.texts() }
}
