// Starts the app in its host, Robolectric, as a launcher tap does: Robolectric creates ZaltebexApp,
// launches the launcher SplashActivity, lets the splash delay pass and starts the activity it asks
// for. Prints which activity shows and the URL its WebView loaded. Run by the README's start command.
package ir.zaltebex.app

import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Showing ${splash.javaClass.simpleName}")
        ShadowLooper.idleMainLooper(SplashActivity.MIN_SPLASH_MS, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val url = shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        println("Showing ${main.javaClass.simpleName}, its WebView loaded $url")
    }
}
