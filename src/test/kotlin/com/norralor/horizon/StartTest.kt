package com.norralor.horizon

import com.norralor.horizon.stubs.Screen
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun opensOnDownloadTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.idle()
        println(Screen.texts())
        Screen.shot(activity, File("target/shot1.png"))
        Screen.tap("History")
        println(Screen.texts())
        Screen.tap("Settings")
        println(Screen.texts())
        Screen.tap("Material")
        Screen.shot(activity, File("target/shot2.png"))
        Screen.tap("Español")
        repeat(30) { Screen.idle() }
        println(Screen.texts())
        Screen.shot(activity, File("target/shot3.png"))
        Screen.tap("Registros")
        println(Screen.texts())
        Screen.shot(activity, File("target/shot4.png"))
        assertTrue("Pegar" in Screen.texts())
    }
}
