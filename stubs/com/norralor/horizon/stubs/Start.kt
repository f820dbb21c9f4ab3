// The start: the real MainActivity in Robolectric (the app's host here) with the stand-ins, run only when asked:
//   mvn -q test -Dtest=Start [-Dlink='https://...']
// A link arrives as the share intent a share sheet sends. Writes target/start.png and prints the screen's text.
package com.norralor.horizon.stubs

import android.content.Intent
import com.norralor.horizon.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class Start {
    @Test
    fun start() {
        StandIn.start()
        MediaStoreStandIn.install(File("target/gallery"))
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The fetch runs in the background; "Get" comes back once it has ended.
        Screen.waitFor(60) { "Finding the post…" !in Screen.texts() }
        // Images arrive in the background too.
        repeat(100) { Screen.idle(); Thread.sleep(20) }
        Screen.shot(activity, File("target/start.png"))
        println("Screen: " + Screen.texts().joinToString(" | "))
    }
}
