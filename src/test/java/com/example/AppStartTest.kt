/*
 * Launches the app under Robolectric and checks that the main menu shows its title and each entry,
 * and that two resource ids given as literals match.
 */
package com.example

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Each test gets a fresh driver, and tearDown closes it so the activity and the root callback
     * do not leak into the next test.
     */
    private val driver = ComposeDriver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun startShowsTheMainMenu() {
        driver.launch()
        assertTrue(GridShiftApplication.isFirebaseAvailable)
        driver.find("TIKNINE")
        driver.find(driver.string(R.string.subtitle_ultimate_ttt))
        driver.find(driver.string(R.string.mode_local_pass_play))
        driver.find(driver.string(R.string.mode_vs_computer))
        driver.find(driver.string(R.string.menu_online))
        driver.find(driver.string(R.string.rules_title))
        driver.find(driver.string(R.string.settings))
        // The ids of the app's original R.java still name the same resources.
        assertEquals("TIKNINE", driver.activity.getString(0x7f10001e))
        assertEquals(0x7f110110, R.style.Theme_MyApplication)
    }
}
