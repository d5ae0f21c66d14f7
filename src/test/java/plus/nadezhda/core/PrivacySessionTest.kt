/*
 * Checks PrivacySession on the Kotlin fallback core under Robolectric. Fingerprint values must
 * stay the same for one session id and vary across ids. The search schedule must follow each
 * level's decoy count and exit rotation. The core's JSON must use the field names ScheduledQuery
 * reads, and text that is not JSON must shrink the schedule to the real query alone.
 */
package plus.nadezhda.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class PrivacySessionTest {

    @Test
    fun `a session masks the fingerprint with a stable pool device per session id`() {
        val session = PrivacySession.create(PrivacyLevel.BALANCED, SearchEngine.BRAVE, "session-1")
        // No native library loads here, so the session is expected to run on the fallback core, as
        // the summary prefix also shows.
        assertFalse(session.isNative)
        assertTrue(session.userAgent, Regex("""Mozilla/5\.0 \(Linux; Android \d+; [^)]+\) .+ Mobile Safari/537\.36""")
            .matches(session.userAgent))
        assertTrue(session.acceptLanguage.startsWith("ru-RU"))
        assertTrue(session.fingerprintSummary.startsWith("Kotlin fallback · "))
        for (part in listOf(session.userAgent, "toDataURL", "getImageData", "hardwareConcurrency")) {
            assertTrue(part, session.injectedJs.contains(part))
        }
        // The level and engine differ but the id is the same; the fallback derives the device and
        // script from the id's hash alone, so both must match.
        val again = PrivacySession.create(PrivacyLevel.PARANOID, SearchEngine.GOOGLE, "session-1")
        assertEquals(session.userAgent, again.userAgent)
        assertEquals(session.injectedJs, again.injectedJs)
        // Twenty ids spread over the pool of eight devices should give more than three distinct
        // user agents, which leaves room for ids that hash to the same device.
        val agents = (1..20).map { PrivacySession.create(sessionId = "id-$it").userAgent }.toSet()
        assertTrue(agents.size > 3)
    }

    @Test
    fun `the schedule has one real query and the level's decoys`() {
        for ((level, decoys, rotate) in listOf(
            Triple(PrivacyLevel.SPEED, 0, false),
            Triple(PrivacyLevel.BALANCED, 2, false),
            Triple(PrivacyLevel.PRIVATE, 4, true),
            Triple(PrivacyLevel.PARANOID, 8, true),
        )) {
            // No session id is passed; the checks rest only on counts, engine and flags, not on
            // which phrases are drawn.
            val schedule = PrivacySession.create(level, SearchEngine.STARTPAGE).scheduleSearch("тихий поиск")
            val real = schedule.single { it.isReal }
            assertEquals(ScheduledQuery(0, "тихий поиск", "STARTPAGE", true, rotate), real)
            // Removing the real entry leaves only the decoys, which must have positive delays,
            // non-blank phrases, the same engine and the level's rotation flag.
            val fakes = schedule - real
            assertEquals(level.name, decoys, fakes.size)
            assertTrue(fakes.all { it.delayMs > 0 && it.query.isNotBlank() && it.engine == "STARTPAGE" && it.rotateExit == rotate })
        }
    }

    @Test
    fun `the core writes the field names ScheduledQuery reads`() {
        val json = KotlinFallbackCore("s").scheduleSearchJson("q", PrivacyLevel.BALANCED, SearchEngine.YANDEX)
        for (entry in Json.parseToJsonElement(json).jsonArray) {
            assertEquals(setOf("delay_ms", "query", "engine", "is_real", "rotate_exit"), entry.jsonObject.keys)
        }
    }

    @Test
    @Config(shadows = [BrokenCore::class])
    fun `bad JSON from the core falls back to the one real query`() {
        // BrokenCore makes the schedule text unparseable, so the session must return just the real
        // query, with rotateExit false even at PARANOID.
        val schedule = PrivacySession.create(PrivacyLevel.PARANOID, SearchEngine.SEARXNG).scheduleSearch("q")
        assertEquals(listOf(ScheduledQuery(0, "q", "SEARXNG", true, false)), schedule)
    }

    /** A core whose schedule is not JSON. */
    @Implements(KotlinFallbackCore::class)
    class BrokenCore {
        @Implementation
        fun scheduleSearchJson(query: String, level: PrivacyLevel, engine: SearchEngine) = "{not json"
    }
}
