/*
 * Robolectric tests for the app's small persistence stores, run against real SharedPreferences
 * files. Most checks write through one store instance and read back through a new one, which shows
 * the value lives in the preference file rather than in the object. Raw edits through prefs
 * simulate blank or unknown stored values that the stores must repair or ignore.
 * PendingActionManager gets an injected clock and device id, so expiry can be driven by moving a
 * local variable.
 */
package ir.zaltebex.core.storage

import android.content.Context
import ir.zaltebex.app.push.NotificationPermissionPromptStore
import ir.zaltebex.core.model.PendingAction
import ir.zaltebex.core.model.PendingActionStatus
import ir.zaltebex.core.model.PendingActionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes straight into the same named files the stores use, skipping any checks a store would
     * apply on write.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun tokenStoragesKeepTokenUntilExpiryOrClear() = runBlocking {
        val secure = SecureTokenStorage(app)
        secure.saveAccessToken("t-1", 3600)
        assertEquals("t-1", SecureTokenStorage(app).getAccessToken())
        assertTrue(secure.isLoggedIn())
        // A lifetime of 0 makes the secure token count as expired at once, so it reads back as
        // null.
        secure.saveAccessToken("t-2", 0)
        assertNull(secure.getAccessToken())
        assertFalse(secure.isLoggedIn())

        val memory = InMemoryTokenStorage()
        // The in-memory storage ignores the 0 lifetime and still reports logged in, unlike the
        // secure one above.
        memory.saveAccessToken("m-1", 0)
        assertTrue(memory.isLoggedIn())
        memory.clear()
        assertNull(memory.getAccessToken())
    }

    @Test
    fun installationAndVisitorIdsAreStableAndReplaceBlank() {
        val installation = InstallationIdStore(app).getOrCreate()
        assertEquals(installation, InstallationIdStore(app).getOrCreate())
        // A whitespace-only id is planted directly, so getOrCreate must replace it rather than
        // return it.
        prefs("zaltebex_installation").edit().putString(InstallationIdStore.KEY_INSTALLATION_ID, " ").commit()
        assertNotEquals(" ", InstallationIdStore(app).getOrCreate())

        val visitor = VisitorIdStore(app).getOrCreate()
        assertEquals(visitor, VisitorIdStore(app).get())
        prefs("zaltebex_analytics").edit().putString(VisitorIdStore.KEY_VISITOR_ID, "").commit()
        assertTrue(VisitorIdStore(app).getOrCreate().isNotBlank())
        // A blank seed is also replaced, and the new id then stays the same across calls.
        val memory = InMemoryVisitorIdStore(" ")
        assertTrue(memory.getOrCreate().isNotBlank())
        assertEquals(memory.getOrCreate(), memory.getOrCreate())
    }

    @Test
    fun pendingActionExpiresBindsAndIsConsumedOnce() {
        // The lambda captures this var, so later increments move the manager's clock.
        var now = 1_000_000L
        val manager = PendingActionManager(app, now = { now }, deviceIdProvider = { "device-1" })
        // The blank actionId must come back generated, and the device id is filled from
        // deviceIdProvider.
        manager.save(PendingAction(PendingActionType.CREATE_PRICE_ALERT, itemSlug = "gold", createdAtMillis = now, actionId = " ", minPrice = 10.0))
        val saved = manager.peek()!!
        assertEquals("device-1", saved.anonymousDeviceId)
        assertTrue(saved.actionId.isNotBlank())
        assertEquals(10.0, saved.minPrice)
        assertNull(saved.maxPrice)

        // 600,001 ms after creation, just past ten minutes, peek already treats the action as
        // gone.
        now += 10 * 60 * 1000L + 1
        assertNull(manager.peek())

        manager.save(PendingAction(PendingActionType.ADD_TO_WATCHLIST, createdAtMillis = now))
        assertEquals(PendingActionStatus.BOUND, manager.bindToUser("u1")!!.status)
        // A different user gets null, and the action bound to u1 is dropped as well, as the next
        // peek shows.
        assertNull(manager.consumeForUser("u2"))
        assertNull(manager.peek())

        manager.save(PendingAction(PendingActionType.ADD_TO_WATCHLIST, createdAtMillis = now))
        val consumed = manager.consumeForUser("u1")!!
        assertEquals(listOf<Any?>("u1", PendingActionStatus.EXECUTED), listOf(consumed.boundUserId, consumed.status))
        // An action is handed out once: after consumeForUser, consume finds nothing.
        assertNull(manager.consume())
        manager.save(PendingAction(PendingActionType.OPEN_ALERTS, createdAtMillis = now))
        assertEquals(PendingActionType.OPEN_ALERTS, manager.consume()!!.type)
    }

    @Test
    fun routeDedupeStatusCursorThemeAndPromptStores() {
        val routes = PendingRouteStore(app)
        routes.setPendingRoute("/a")
        // The later route overwrites the earlier one, and consuming clears it.
        routes.setPendingRoute("/b")
        assertEquals("/b", routes.consumePendingRoute())
        assertNull(routes.consumePendingRoute())

        val dedupe = PushDedupeStore(app)
        assertTrue(dedupe.shouldDisplay("n-0"))
        assertFalse(dedupe.shouldDisplay("n-0"))
        // Blank ids are never recorded, so they show every time.
        assertTrue(dedupe.shouldDisplay(" "))
        assertTrue(dedupe.shouldDisplay(" "))
        (1..200).forEach { dedupe.shouldDisplay("n-$it") }
        // 201 distinct ids were recorded in all, but the file keeps only 100 entries.
        assertEquals(100, prefs("zaltebex_push_dedupe").all.size)

        val status = PushRegistrationStatusStore(app)
        status.markError("x".repeat(300))
        // The 300-character error is cut to 240 characters.
        assertEquals(240, status.lastError()!!.length)
        status.markRegistered()
        assertEquals(listOf<Any?>(true, null), listOf(status.isRegistered(), status.lastError()))
        status.markCleared()
        assertFalse(status.isRegistered())
        // markCleared drops the registered flag but keeps the last registration time.
        assertTrue(status.lastRegisteredAt()!! > 0)

        val cursor = ReconciliationCursorStore(app)
        assertNull(cursor.read())
        cursor.write("c-1")
        assertEquals("c-1", ReconciliationCursorStore(app).read())

        val theme = ThemePreferenceStore(app)
        assertEquals(ThemePreference.System, theme.get())
        theme.set(ThemePreference.Dark)
        assertEquals(ThemePreference.Dark, ThemePreferenceStore(app).get())
        // An unrecognised stored name falls back to System instead of failing.
        prefs("zaltebex_theme").edit().putString("preference", "Sepia").commit()
        assertEquals(ThemePreference.System, theme.get())

        val prompt = NotificationPermissionPromptStore(app)
        assertFalse(prompt.alreadyPrompted())
        prompt.markPrompted()
        assertTrue(NotificationPermissionPromptStore(app).alreadyPrompted())
    }
}
