/*
 * Builds whatever activity the package's launch intent names, drives it through setup, and checks
 * that the application is an AppBaseApplication and the launcher an unfinished
 * AppDispatcherActivity.
 */
package com.welderex.framework.base

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start command (README): the manifest's application, then its launcher, as Robolectric brings them up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsTheApplicationAndItsLauncher() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is loaded by the name in the launch intent, so the test follows the manifest;
        // the cast is unchecked, hence the suppression.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Prints the lifecycle state the launcher reached after setup.
        println("Started ${app.javaClass.name} (${app.packageName}); launcher ${activity.javaClass.name} is ${(activity as AppDispatcherActivity).lifecycle.currentState}")
        assertTrue(app is AppBaseApplication)
        assertEquals(AppDispatcherActivity::class.java, activity.javaClass)
        assertTrue(!activity.isFinishing)
    }
}
