/*
 * Keeps at most one pending action in its own SharedPreferences file, one key per field, so each
 * save replaces the previous action. Reads go through peek, which rebuilds the action and drops it
 * once it is older than the expiry. bindToUser, consumeForUser and consume all build on peek. The
 * methods support saving while anonymous, then bindToUser once the user is known, then
 * consumeForUser, which removes the stored action and returns an EXECUTED copy.
 */
package ir.zaltebex.core.storage

import android.content.Context
import android.content.SharedPreferences
import ir.zaltebex.core.model.PendingAction
import ir.zaltebex.core.model.PendingActionStatus
import ir.zaltebex.core.model.PendingActionType
import java.util.UUID

/**
 * Persists a pending anonymous action during login flow using SharedPreferences.
 * Expires after 10 minutes.
 */
class PendingActionManager(
  context: Context,
  private val now: () -> Long = { System.currentTimeMillis() },
  private val deviceIdProvider: () -> String = {
    InstallationIdStore(context.applicationContext).getOrCreate()
  },
) {
  private val prefs =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun save(action: PendingAction) {
    // A blank id gets a fresh UUID and a missing device id comes from deviceIdProvider, so the
    // stored entry always has both.
    val id = action.actionId.ifBlank { UUID.randomUUID().toString() }
    val device = action.anonymousDeviceId ?: deviceIdProvider()
    val payload = action.copy(actionId = id, anonymousDeviceId = device)
    // Null strings and null optional values leave their keys absent, which readStored reads back
    // as null. createdAtMillis is written as given, so re-saving keeps the original age.
    prefs.edit()
      .putString(KEY_TYPE, payload.type.name)
      .putString(KEY_ITEM_SLUG, payload.itemSlug)
      .putString(KEY_VEHICLE_ID, payload.vehicleId)
      .putString(KEY_TRACKABLE_ITEM_ID, payload.trackableItemId)
      .putLong(KEY_CREATED_AT, payload.createdAtMillis)
      .putOptionalBoolean(KEY_QUICK_ALERT_ENABLED, payload.quickAlertEnabled)
      .putOptionalDouble(KEY_QUICK_ALERT_PERCENT, payload.quickAlertPercent)
      .putOptionalDouble(KEY_MIN_PRICE, payload.minPrice)
      .putOptionalDouble(KEY_MAX_PRICE, payload.maxPrice)
      .putOptionalDouble(KEY_MIN_CHANGE_PERCENT, payload.minChangePercent)
      .putOptionalDouble(KEY_MAX_CHANGE_PERCENT, payload.maxChangePercent)
      .putString(KEY_PRICE_BASIS, payload.priceBasis)
      .putOptionalBoolean(KEY_IS_ACTIVE, payload.isActive)
      .putString(KEY_ACTION_ID, payload.actionId)
      .putString(KEY_ANONYMOUS_DEVICE_ID, payload.anonymousDeviceId)
      .putString(KEY_BOUND_USER_ID, payload.boundUserId)
      .putString(KEY_STATUS, payload.status.name)
      .apply()
  }

  /** Reads the pending action without clearing it (expired entries are cleared). */
  fun peek(): PendingAction? {
    val action = readStored() ?: return null
    // Age is measured from createdAtMillis. With created at 1,000,000 and now at 1,600,001, the
    // gap of 600,001 exceeds 600,000 and the entry is cleared; at exactly 600,000 it is kept.
    if (now() - action.createdAtMillis > EXPIRY_MILLIS) {
      clear()
      return null
    }
    return action
  }

  fun bindToUser(userId: String): PendingAction? {
    if (userId.isBlank()) return null
    val current = peek() ?: return null
    // A binding to another user clears the whole entry rather than rebinding it; the same user may
    // bind again.
    if (current.boundUserId != null && current.boundUserId != userId) {
      clear()
      return null
    }
    val bound = current.copy(boundUserId = userId, status = PendingActionStatus.BOUND)
    // Saving keeps createdAtMillis, so binding does not extend the expiry window.
    save(bound)
    return bound
  }

  /**
   * After login, only consume if the pending action was bound to this user (or is unbound).
   * Stale/mismatched bindings are cleared without executing.
   */
  fun consumeForUser(userId: String): PendingAction? {
    if (userId.isBlank()) return null
    val action = peek() ?: return null
    if (action.boundUserId != null && action.boundUserId != userId) {
      clear()
      return null
    }
    // The entry is cleared before returning, so a second call returns null; the EXECUTED status
    // exists only on the returned copy.
    clear()
    return action.copy(
      boundUserId = action.boundUserId ?: userId,
      status = PendingActionStatus.EXECUTED,
    )
  }

  // Takes the action with no user check, clearing it like consumeForUser.
  fun consume(): PendingAction? {
    val action = peek() ?: return null
    clear()
    return action
  }

  fun clear() {
    // Clears every key in this preferences file, not only the known ones.
    prefs.edit().clear().apply()
  }

  private fun readStored(): PendingAction? {
    val typeName = prefs.getString(KEY_TYPE, null) ?: return null
    val createdAt = prefs.getLong(KEY_CREATED_AT, 0L)
    // A missing type or a non-positive timestamp means no stored action.
    if (createdAt <= 0L) return null

    // An unknown type name returns null but leaves the entry stored; an unknown or missing status
    // falls back to PENDING.
    val type = runCatching { PendingActionType.valueOf(typeName) }.getOrNull() ?: return null
    val statusName = prefs.getString(KEY_STATUS, null)
    val status = statusName?.let { runCatching { PendingActionStatus.valueOf(it) }.getOrNull() }
      ?: PendingActionStatus.PENDING
    // When no action id is stored, each read makes a fresh UUID, so the id only stays fixed once
    // the action is saved again.
    return PendingAction(
      type = type,
      itemSlug = prefs.getString(KEY_ITEM_SLUG, null),
      vehicleId = prefs.getString(KEY_VEHICLE_ID, null),
      trackableItemId = prefs.getString(KEY_TRACKABLE_ITEM_ID, null),
      createdAtMillis = createdAt,
      quickAlertEnabled = prefs.getOptionalBoolean(KEY_QUICK_ALERT_ENABLED),
      quickAlertPercent = prefs.getOptionalDouble(KEY_QUICK_ALERT_PERCENT),
      minPrice = prefs.getOptionalDouble(KEY_MIN_PRICE),
      maxPrice = prefs.getOptionalDouble(KEY_MAX_PRICE),
      minChangePercent = prefs.getOptionalDouble(KEY_MIN_CHANGE_PERCENT),
      maxChangePercent = prefs.getOptionalDouble(KEY_MAX_CHANGE_PERCENT),
      priceBasis = prefs.getString(KEY_PRICE_BASIS, null),
      isActive = prefs.getOptionalBoolean(KEY_IS_ACTIVE),
      actionId = prefs.getString(KEY_ACTION_ID, null)?.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString(),
      anonymousDeviceId = prefs.getString(KEY_ANONYMOUS_DEVICE_ID, null),
      boundUserId = prefs.getString(KEY_BOUND_USER_ID, null),
      status = status,
    )
  }

  companion object {
    private const val PREFS_NAME = "zaltebex_pending_action"
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600,000.
     */
    private const val EXPIRY_MILLIS = 10 * 60 * 1000L
    private const val KEY_TYPE = "type"
    private const val KEY_ITEM_SLUG = "item_slug"
    private const val KEY_VEHICLE_ID = "vehicle_id"
    private const val KEY_TRACKABLE_ITEM_ID = "trackable_item_id"
    private const val KEY_CREATED_AT = "created_at"
    private const val KEY_QUICK_ALERT_ENABLED = "quick_alert_enabled"
    private const val KEY_QUICK_ALERT_PERCENT = "quick_alert_percent"
    private const val KEY_MIN_PRICE = "min_price"
    private const val KEY_MAX_PRICE = "max_price"
    private const val KEY_MIN_CHANGE_PERCENT = "min_change_percent"
    private const val KEY_MAX_CHANGE_PERCENT = "max_change_percent"
    private const val KEY_PRICE_BASIS = "price_basis"
    private const val KEY_IS_ACTIVE = "is_active"
    private const val KEY_ACTION_ID = "action_id"
    private const val KEY_ANONYMOUS_DEVICE_ID = "anonymous_device_id"
    private const val KEY_BOUND_USER_ID = "bound_user_id"
    private const val KEY_STATUS = "status"

    /**
     * Null removes the key so readers can tell an absent flag from false.
     */
    private fun SharedPreferences.Editor.putOptionalBoolean(
      key: String,
      value: Boolean?,
    ): SharedPreferences.Editor =
      if (value == null) remove(key) else putBoolean(key, value)

    // Doubles are stored as strings to keep full precision.
    private fun SharedPreferences.Editor.putOptionalDouble(
      key: String,
      value: Double?,
    ): SharedPreferences.Editor =
      if (value == null) remove(key) else putString(key, value.toString())

    /**
     * contains separates an absent flag from a stored false.
     */
    private fun SharedPreferences.getOptionalBoolean(key: String): Boolean? =
      if (contains(key)) getBoolean(key, false) else null

    /**
     * A stored string that does not parse as a number reads as null.
     */
    private fun SharedPreferences.getOptionalDouble(key: String): Double? =
      if (!contains(key)) null else getString(key, null)?.toDoubleOrNull()
  }
}
