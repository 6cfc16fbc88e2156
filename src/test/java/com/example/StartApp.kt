/*
 * The README's start command: opens the app under Robolectric as a user opens it (the
 * GridShiftApplication, then MainActivity from the manifest), prints the text on screen and writes
 * a picture of it, drawn with Robolectric's native graphics, to -Dscreen (target/screen.png).
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val driver = ComposeDriver().launch()
        driver.idle(1000)
        val view = driver.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("On screen: " + driver.allText().joinToString(" | "))
        println("Picture of the screen: $file")
        driver.close()
    }
}
