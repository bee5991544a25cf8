package ir.zaltebex.app

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val home = BuildConfig.PWA_BASE_URL + "/"

    private fun launchMain(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClassName("ir.zaltebex.app", MainActivity::class.java.name)).setup()

    private fun MainActivity.loadedUrl(): String? = shadowOf(findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun a1_splashOpensMainActivityWhichLoadsPwaHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        ShadowLooper.idleMainLooper(SplashActivity.MIN_SPLASH_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        val started = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(true, splash.get().isFinishing)
        assertEquals(home, launchMain(started).get().loadedUrl())

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val early = Robolectric.buildActivity(SplashActivity::class.java).setup()
        early.pause().stop().destroy()
        ShadowLooper.idleMainLooper(SplashActivity.MIN_SPLASH_MS * 2, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNull(shadowOf(early.get()).nextStartedActivity)
    }
}
