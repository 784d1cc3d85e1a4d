package app.velvitix.core.common.id

import java.util.UUID

/** Источник новых UUID. */
fun interface UuidGenerator {
    /**
     * A fun interface, so a lambda returning a fixed UUID can implement it.
     */
    fun generate(): UUID
}
