/*
 * Checks that the launcher entry is SplashActivity, which starts MainActivity and finishes itself
 * during setup.
 */
package me.ixlanor.android_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherStartsSplashWhichStartsMainActivityAndFinishes() {
        val splash = startLauncher()

        assertTrue(splash is SplashActivity)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }
}
