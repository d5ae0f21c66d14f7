package plus.nadezhda.tracker

import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger

/**
 * Host-level tracker blocker driven by BUILTIN_BLOCKLIST.
 * Thread-safe (precomputed host set, atomic counter).
 */
object TrackerBlocker {

    /**
     * Entries containing a slash can never equal a host and never match.
     */
    private val blockedHosts: Set<String> =
        BUILTIN_BLOCKLIST.toHashSet()

    private val counter = AtomicInteger(0)

    /** Total number of blocked requests since last reset. */
    val blockedCount: Int get() = counter.get()

    /**
     * Returns true if the given URI should be blocked.
     * Matches on host or any parent-domain suffix.
     */
    fun isBlocked(uri: Uri): Boolean {
        // A URI with no host is never blocked; lowercasing lets mixed-case hosts match the
        // lowercase set.
        val host = uri.host?.lowercase() ?: return false
        if (host in blockedHosts) {
            counter.incrementAndGet()
            return true
        }
        // Walk up the domain suffix chain: a.b.doubleclick.net → doubleclick.net
        var dot = host.indexOf('.')
        while (dot != -1) {
            val parent = host.substring(dot + 1)
            if (parent in blockedHosts) {
                counter.incrementAndGet()
                return true
            }
            // Searching from dot + 1 advances one label per pass, so "a.b.c.net" tests "b.c.net",
            // "c.net", then "net" before the loop ends.
            dot = host.indexOf('.', dot + 1)
        }
        return false
    }

    /** Resets the blocked-request counter. */
    fun resetCounter() = counter.set(0)
}
