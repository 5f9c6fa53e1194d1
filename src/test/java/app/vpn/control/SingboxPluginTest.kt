/*
 * Checks SingboxPlugin against a Robolectric app: the answers each call gets, the events sent to
 * the listener, the bindings held and the service Intents started or stopped. Most tests go
 * through start, which saves a config and runs startVPN, then drive time with idle.
 */
package app.vpn.control

import android.app.Activity
import launcher.PrepareLauncher.Companion.REQUEST_CODE
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import settings.Settings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SingboxPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plugin = SingboxPlugin(app)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Any?>()
    private val answers = mutableListOf<Any?>()

    /**
     * Every answer lands in answers, in call order.
     */
    private fun call(method: String) = plugin.onMethodCall(method) { answers.add(it) }

    private fun start(config: String) {
        File(app.filesDir, "config.json").writeText(config)
        plugin.onListen { events.add(it) }
        plugin.onAttachedToActivity(activity)
        call("startVPN")
        // Gives the IO launch time to run before the test looks at its effects.
        idle(200)
    }

    @Test
    fun startAsksPermissionThenRunsServiceWithConfig() {
        start("{}")
        assertEquals(REQUEST_CODE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // A refused permission must answer false at once and start no service.
        plugin.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED)
        assertEquals(listOf(false), answers)
        assertFalse(plugin.starting)
        assertNull(shadowOf(app).peekNextStartedService())
        call("startVPN")
        idle(200)
        // With permission granted, the second launch passes prepare.
        ShadowVpnService.setPrepareResult(null)
        plugin.onActivityResult(REQUEST_CODE, Activity.RESULT_OK)
        idle(200)
        val intent = shadowOf(app).peekNextStartedService()
        // The start Intent must carry this action and the saved config text.
        assertEquals("io.nekohasekai.sfa.ACTION_START", intent.action)
        assertEquals("{}", intent.getStringExtra("config_content"))
        // The first start's false stays, and the second adds true.
        assertEquals(listOf(false, true), answers)
        app.runService()
        assertEquals("Started", events.last())
        assertFalse(plugin.starting)
    }

    @Test
    fun otherModeSkipsPermission() {
        // Settings is one shared object, so the mode is set back right away.
        Settings.serviceMode = "proxy"
        start("{}")
        Settings.serviceMode = "vpn"
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(listOf(true), answers)
    }

    @Test
    fun refusedConfigStopsServiceAndConnectsNothing() {
        ShadowVpnService.setPrepareResult(null)
        // [] is a JSON array, which ProxyCore refuses, so the service broadcasts the error and
        // stops itself.
        start("[]")
        app.runService()
        assertFalse(events.contains("Started"))
    }

    @Test
    fun stopAnswersTrueThenDropsBindingsAndEndsStopped() {
        app.running(true)
        plugin.onListen { events.add(it) }
        idle(100)
        call("stopVPN")
        assertNotNull(shadowOf(app).nextStoppedService)
        // Waits past two seconds, after which the bindings must be gone and Stopped sent.
        idle(2100)
        assertEquals(listOf(true), answers)
        assertFalse(plugin.vpnController().isBound())
        assertEquals("Stopped", events.last())
    }

    @Test
    fun startWithinTwoSecondsCancelsStopCleanup() {
        app.running(true)
        // startVPN follows stopVPN within two seconds, so the binding must survive the wait.
        call("stopVPN")
        ShadowVpnService.setPrepareResult(null)
        start("{}")
        idle(2100)
        assertTrue(plugin.vpnController().isBound())
    }

    @Test
    fun statusAnswersWhetherServiceRuns() {
        call("getVPNStatus")
        idle(100)
        app.running(true)
        call("getVPNStatus")
        idle(100)
        // The answer follows the running-service list at each call.
        assertEquals(listOf("Stopped", "Started"), answers)
        assertTrue(plugin.vpnController().isBound())
    }

    @Test
    fun listenSendsStateAndAttachDropsBindingsOfGoneService() {
        app.running(true)
        plugin.onListen { events.add(it) }
        idle(100)
        assertEquals(listOf("Started"), events)
        // Once the service is gone, attaching again must drop the binding.
        app.running(false)
        plugin.onAttachedToActivity(activity)
        idle(100)
        assertFalse(plugin.vpnController().isBound())
    }
}
