/*
 * Tests two network rules: the WireGuard config check, and the Tor state that TorController
 * derives from Orbot's status broadcasts, with WebView proxy calls shadowed. TorController keeps
 * its state between tests, so each test stops and releases it afterwards.
 */
package plus.nadezhda.net

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plus.nadezhda.stubs.ShadowProxyController
import plus.nadezhda.stubs.ShadowWebViewFeature

@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun release() {
        TorController.stop(app)
        TorController.release(app)
    }

    @Test
    fun `a WireGuard config needs both sections and both keys`() {
        val full = "[Interface]\nPrivateKey = k\n[Peer]\nPublicKey = p\n"
        assertTrue(looksLikeWireGuardConfig(full))
        assertTrue(looksLikeWireGuardConfig(full.lowercase()))
        // Removing any one section header or key name must make the check fail, and the lowercased
        // config must still pass, so case is ignored.
        for (missing in listOf("[Interface]", "[Peer]", "PrivateKey", "PublicKey")) {
            assertFalse(missing, looksLikeWireGuardConfig(full.replace(missing, "")))
        }
        assertFalse(looksLikeWireGuardConfig("   "))
    }

    @Test
    @Config(shadows = [ShadowWebViewFeature::class, ShadowProxyController::class])
    fun `Orbot's status broadcasts drive the Tor state`() {
        // Before the Orbot package is installed, a start request ends in NotInstalled; after it is
        // installed, the same request moves to Starting.
        TorController.requestStart(app)
        assertEquals(TorState.NotInstalled, TorController.state.value)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = TorController.ORBOT_PACKAGE })
        TorController.requestStart(app)
        assertEquals(TorState.Starting, TorController.state.value)
        // ON maps to On and OFF to Off, while STOPPING, STARTING and an unknown status all count
        // as Starting; each broadcast is delivered by idling the main looper before the state is
        // read.
        for ((status, state) in listOf("ON" to TorState.On, "STOPPING" to TorState.Starting, "OFF" to TorState.Off,
            "STARTING" to TorState.Starting, "UNKNOWN" to TorState.Starting)) {
            app.sendBroadcast(Intent("org.torproject.android.intent.action.STATUS")
                .putExtra("org.torproject.android.intent.extra.STATUS", status))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(status, state, TorController.state.value)
        }
    }
}
