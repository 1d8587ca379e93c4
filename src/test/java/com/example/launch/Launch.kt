/*
 * Starts MainActivity under Robolectric with native graphics and lets the main looper run for
 * about three seconds. It then draws the window's decor view into a bitmap and saves it as
 * target/launch.png.
 */
package com.example.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Not a test: `mvn test -Dtest=Launch` starts MainActivity and writes a screenshot to target/launch.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun launch() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Thirty rounds of a 100 ms sleep followed by an idle, so work posted back from other
        // threads runs before drawing.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } // the version check's answer
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/launch.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
