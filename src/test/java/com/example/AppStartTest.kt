package com.example

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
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
    }
}
