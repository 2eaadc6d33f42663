// The start example (not a test): does only the host's part that Android would do, then starts the app as a
// user would. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It starts the HTTPS stand-in (posts from target/start/posts, the version sheet target/start/sheet.txt),
// registers the providers that Android would create from the manifest, launches WelcomeActivity, follows it to
// DownloaderActivity, saves a screenshot to target/start.png and prints the action bar's title and menu.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.startup.InitializationProvider
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.activities.DownloaderActivity
import com.melleria.instavideodownloader.activities.WelcomeActivity
import com.squareup.picasso.PicassoProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val sheet = File("target/start/sheet.txt")
        if (!sheet.exists()) HttpsStandIn.writeSheet(sheet, "1.0", 1, "")
        val server = HttpsStandIn.start(File("target/start/posts").apply { mkdirs() }, sheet)
        try {
            registerProviders()
            val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
            val main = Robolectric.buildActivity(DownloaderActivity::class.java, shadowOf(welcome).nextStartedActivity)
                .setup().visible().get()
            shadowOf(Looper.getMainLooper()).idle()
            val decor = main.window.decorView
            decor.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
            )
            decor.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Action bar: " + main.supportActionBar!!.title)
            val menu = main.findViewById<Toolbar>(R.id.downloader_toolbar).menu
            println("Menu: " + (0 until menu.size()).joinToString { menu.getItem(it).title })
            println("Screenshot: " + File("target/start.png").absolutePath)
        } finally {
            server.stop()
        }
    }

    companion object {
        /** The providers Android creates from the manifest: Picasso's, WorkManager's start-up, MediaStore's. */
        fun registerProviders() {
            Robolectric.setupContentProvider(PicassoProvider::class.java, "com.melleria.instavideodownloader.com.squareup.picasso")
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.melleria.instavideodownloader.androidx-startup")
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        }
    }
}
