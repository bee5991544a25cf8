/*
 * Holds one process-wide HTTP stack and the repositories built on it. init rebuilds an OkHttp
 * client from a normalized base URL, the token storage and a cookie manager kept across rebuilds,
 * then creates the Retrofit service, a ZaltebexRepository and an AnalyticsRepository that sends
 * events through that repository. Each request gets a bearer token from AuthInterceptor, and
 * TokenRefreshAuthenticator can fetch and store a new access token through the same service.
 * repository() and analytics() build the stack on first use if init was never called.
 */
package ir.zaltebex.core.network

import android.util.Log
import ir.zaltebex.core.storage.InMemoryTokenStorage
import ir.zaltebex.core.storage.InMemoryVisitorIdStore
import ir.zaltebex.core.storage.TokenStorage
import ir.zaltebex.core.storage.VisitorIdProvider
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val TAG = "ZaltebexApi"
    private const val DEFAULT_BASE_URL = "http://10.0.2.2:5000/"
    @Volatile
    private var configuredBaseUrl: String = DEFAULT_BASE_URL

    fun baseUrl(): String = configuredBaseUrl

    @Volatile
    private var repository: ZaltebexRepository? = null

    @Volatile
    private var analytics: AnalyticsRepository? = null

    @Volatile
    private var debugLoggingEnabled: Boolean = false

    @Volatile
    private var deviceId: String = ""

    @Volatile
    var onAfterLogin: (() -> Unit)? = null
    @Volatile
    var onBeforeLogout: (suspend () -> Unit)? = null

    @Volatile
    private var tokenStorage: TokenStorage = InMemoryTokenStorage()

    @Volatile
    private var cookieManager: CookieManager = CookieManager().apply {
        setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }

    fun init(
        baseUrl: String = DEFAULT_BASE_URL,
        debugLogging: Boolean = false,
        storage: TokenStorage = InMemoryTokenStorage(),
        deviceId: String = "",
        visitorIdStore: VisitorIdProvider = InMemoryVisitorIdStore()
    ) {
        val normalizedBaseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        configuredBaseUrl = normalizedBaseUrl
        debugLoggingEnabled = debugLogging
        tokenStorage = storage
        this.deviceId = deviceId
        // Cleared first so a stale repository tied to old settings is not handed out; both are
        // reassigned at the end of init.
        repository = null
        analytics = null
        if (debugLogging) {
            Log.i(TAG, "API base URL: $normalizedBaseUrl")
        }

        // The level is NONE when debugging is off, and the callback checks the flag as well, so
        // nothing reaches Logcat.
        val loggingInterceptor = HttpLoggingInterceptor { message ->
            if (debugLogging) {
                Log.d(TAG, message)
            }
        }.apply {
            level = if (debugLogging) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }

        // Filled once Retrofit has built the service; the refresh callback reads it lazily.
        var apiService: ZaltebexApiService? = null
        // The refresh callback returns null if the service is not yet assigned or if refresh
        // throws, because runCatching turns failures into a null token instead of an exception.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .cookieJar(JavaNetCookieJar(cookieManager))
            .addInterceptor(loggingInterceptor)
            .addInterceptor(AuthInterceptor(tokenStorage))
            .authenticator(
                TokenRefreshAuthenticator(
                    tokenStorage = tokenStorage,
                    refreshCallback = {
                        val service = apiService ?: return@TokenRefreshAuthenticator null
                        runCatching {
                            val refreshed = service.refresh()
                            // The new token is saved before it is returned so that AuthInterceptor
                            // attaches it to later requests.
                            tokenStorage.saveAccessToken(
                                token = refreshed.accessToken,
                                expiresInSeconds = refreshed.expiresInSeconds
                            )
                            refreshed.accessToken
                        }.getOrNull()
                    }
                )
            )
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(ZaltebexApiService::class.java)
        // Assigned after creation; the refresh callback built earlier captured this variable and
        // reads it only when it runs.
        apiService = service
        val repo = ZaltebexRepository(
            api = service,
            tokenStorage = tokenStorage,
            cookieManager = cookieManager,
            baseUrl = normalizedBaseUrl,
            deviceId = deviceId
        )
        repository = repo
        // The send lambda captures this build's repository, so analytics events use the same
        // client, tokens and cookies.
        analytics = AnalyticsRepository(
            visitorIdStore = visitorIdStore,
            send = { request -> repo.postAnalyticsEvent(request) }
        )
    }

    /**
     * Double-checked locking over volatile fields. A lazy init passes only the last base URL and
     * logging flag, so storage, device id and visitor store take init's defaults.
     */
    fun repository(): ZaltebexRepository {
        return repository ?: synchronized(this) {
            repository ?: run {
                init(
                    baseUrl = configuredBaseUrl,
                    debugLogging = debugLoggingEnabled
                )
                // init assigns repository as its last repository step, so it is set here.
                repository!!
            }
        }
    }

    fun analytics(): AnalyticsRepository {
        // Called only for its side effect of making sure init has run, because init sets analytics
        // at the same time.
        repository()
        return analytics ?: error("AnalyticsRepository was not initialized")
    }

    /**
     * Returns the storage in current use, which each init call replaces.
     */
    fun tokenStorage(): TokenStorage = tokenStorage
}
