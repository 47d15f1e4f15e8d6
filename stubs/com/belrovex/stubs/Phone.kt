/*
 * Stand-in for the phone. `mvn -B test -Dtest=Phone -Dshot=FILE.png` boots the app on Robolectric as a
 * phone does: the launcher opens MainActivity, the user turns the watcher on in Accessibility settings
 * (the system creates and connects the service) and comes back, then a screenshot lands in the media
 * store. What the screen shows, the start screen and then the crop overlay, goes to PNG files under target/.
 */
package com.belrovex.stubs

import android.accessibilityservice.AccessibilityService
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.view.View
import com.belrovex.MainActivity
import com.belrovex.service.ScreenshotWatcherService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Phone {
    @Test
    fun boot() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = connectWatcher()
        // Only onPause and onResume run here, but on a phone, returning from full-screen settings
        // also stops and restarts the activity, so onStop, onRestart and onStart are skipped.
        launcher.pause().resume()
        shoot(launcher.get().window.decorView, "phone-start.png")
        publishScreenshot(File(System.getProperty("shot")!!).readBytes())
        waitFor { service.overlayManager.isShowing() }
        shoot(service.overlayManager.root!!, "phone-overlay.png")
    }

    private fun shoot(view: View, name: String) {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target", name)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath}")
    }
}

/** Creates the watcher service and connects it, as the system does when the user turns it on. */
fun connectWatcher(): ScreenshotWatcherService =
    Robolectric.buildService(ScreenshotWatcherService::class.java).create().get().also {
        // The system binds an accessibility service before it connects it, but here onBind is
        // never called and onServiceConnected is reached through reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

/** Saves a picture as the system's screenshot service does: a pending row, its bytes, then published. */
fun publishScreenshot(png: ByteArray, folder: String = "Pictures/Screenshots/"): Uri {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(Media.DISPLAY_NAME, "Screenshot_${System.nanoTime()}.png")
        put(Media.MIME_TYPE, "image/png")
        put(Media.RELATIVE_PATH, folder)
        put(Media.IS_PENDING, 1)
    })!!
    resolver.openOutputStream(uri)!!.use { it.write(png) }
    resolver.update(uri, ContentValues().apply { put(Media.IS_PENDING, 0) }, null, null)
    return uri
}

/** Runs the main looper until [done] holds, for work that hops to background threads and back. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
