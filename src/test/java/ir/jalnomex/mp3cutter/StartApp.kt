package ir.jalnomex.mp3cutter

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.graphics.Bitmap
import android.graphics.Canvas

import ir.jalnomex.mp3cutter.utils.Song

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start, outside the test run: `mvn -q test -Dtest=StartApp -Dmusic=<folder>`. As the device, it
 * serves the media scan's row of each .mp3 in the folder, then starts the app with storage access,
 * prints its rows and saves its screen as target/songs-list.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val files = File(System.getProperty("music")).listFiles { file -> file.name.endsWith(".mp3") }!!.sorted()
        MediaStoreProvider.install(*files.map {
            val tags = probe(it)
            Song(tags["TAG:title"] ?: it.nameWithoutExtension, tags["TAG:artist"] ?: "<unknown>",
                    tags["TAG:album"] ?: "<unknown>", it.path)
        }.toTypedArray())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(SongsListActivity::class.java).setup().get()
        rows(activity).forEach { println(it) }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/songs-list.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
