package ir.zaltebex.core.storage

import java.util.UUID

/** In-memory visitor id; a blank initial value is treated as absent. */
class InMemoryVisitorIdStore(
    initial: String? = null,
) : VisitorIdProvider {
    private var value: String? = initial?.takeIf { it.isNotBlank() }

    /**
     * The first call generates a random UUID and keeps it for every later call.
     */
    override fun getOrCreate(): String =
        value ?: UUID.randomUUID().toString().also { value = it }
}
