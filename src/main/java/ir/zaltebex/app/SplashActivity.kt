/*
 * Shows a right-to-left splash layout, then after MIN_SPLASH_MS opens MainActivity with a fade and
 * finishes itself. onCreate posts the delayed runnable on a main-thread handler, and onDestroy
 * removes it so a destroyed splash never starts MainActivity.
 */
package ir.zaltebex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/** Minimal native startup surface, replaced by the WebView shell after a short delay. */
class SplashActivity : AppCompatActivity() {
    companion object {
        const val MIN_SPLASH_MS = 1_200L
    }

    private val splashHandler = Handler(Looper.getMainLooper())
    private val navigateToMain = Runnable {
        // Skips the launch when the activity is already finishing, for example after a back press
        // during the delay.
        if (isFinishing) return@Runnable
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the androidx splash screen API requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_splash)
        splashHandler.postDelayed(navigateToMain, MIN_SPLASH_MS)
    }

    override fun onDestroy() {
        splashHandler.removeCallbacks(navigateToMain)
        super.onDestroy()
    }
}
