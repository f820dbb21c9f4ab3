/*
 * Checks that, once MainActivity has started, the process's default uncaught-exception handler
 * records a crash in LogStore with a fixed title, the thread's name and the exception text.
 */
package com.norralor.horizon

import com.norralor.horizon.data.LogStore
import com.norralor.horizon.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Kept apart from the screen tests (their own Robolectric sandbox): the crash recorder is installed once a process. */
@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Test
    fun anUncaughtCrashIsRecordedInTheLogs() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.set(app, Prefs.AUTO_UPDATE, false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val thread = Thread("worker")
        // The handler is called directly rather than by throwing, so the test thread survives. A
        // thread named "worker" gives the expected context line.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(thread, IllegalStateException("boom"))
        val entry = LogStore.load(app).first()
        assertEquals("Horizon crashed", entry.title)
        assertEquals("Crash · thread worker", entry.context)
        assertTrue(entry.detail.startsWith("java.lang.IllegalStateException: boom"))
    }
}
