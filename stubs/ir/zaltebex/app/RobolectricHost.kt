// Host stand-ins for running the app under Robolectric, which has no device keystore and starts no
// manifest <provider>: FakeAndroidKeyStore stands in for Android's "AndroidKeyStore", and
// TestZaltebexApp (Robolectric picks it up by name in place of ZaltebexApp) runs the host set-up a
// device runs before Application.onCreate.
package ir.zaltebex.app

import android.security.keystore.KeyGenParameterSpec
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** In-memory stand-in for Android's "AndroidKeyStore" provider (Robolectric has none): AES keys only. */
object FakeAndroidKeyStore {
    val keys = HashMap<String, Key>()
    fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider()) }

    class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "test stand-in") {
        init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyGenerator.AES", AesGen::class.java.name) }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class AesGen : KeyGeneratorSpi() {
        private var alias = ""; private var size = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias; if (spec.keySize > 0) size = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey().also { keys[alias] = it }
    }
}

/**
 * Robolectric's application (robolectric.properties). Robolectric starts no manifest <provider>, so
 * androidx.startup's initializers are not run by themselves; library singletons also outlive each test.
 */
class TestZaltebexApp : ZaltebexApp() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        FirebaseApp.clearInstancesForTest()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // ProcessLifecycleInitializer (WorkManagerInitializer is then a no-op): binds ProcessLifecycleOwner, once per JVM
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        super.onCreate()
    }
}
