/*
 * Single-method contract returning a visitor ID string, created on demand.
 */
package ir.zaltebex.core.storage

interface VisitorIdProvider {
    fun getOrCreate(): String
}
