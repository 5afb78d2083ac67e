/*
 * Runs the app once with the LicenceServer listening and prints what shown reports, for a manual
 * look at the start rather than an assertion.
 */
package me.ixlanor.android_app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenceServer

/**
 * The app's start, not a test (surefire's default pattern skips it): mvn test -Dtest=StartApp.
 * Launches the app with the licence server stand-in running and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        LicenceServer().use {
            println("Screen: " + shown(launchApp()))
        }
    }
}
