package ir.zaltebex.app.push

object NotificationPermissionPromptPolicy {
    fun shouldRequestRuntimePermission(
        sdkInt: Int,
        hasPostNotificationsPermission: Boolean,
        areNotificationsEnabled: Boolean,
        alreadyPrompted: Boolean,
    ): Boolean {
        if (sdkInt < 33) return false
        if (hasPostNotificationsPermission) return false
        if (!areNotificationsEnabled) return false
        // Prompts at most once; a disabled toggle or an SDK below 33 never prompts.
        return !alreadyPrompted
    }
}
