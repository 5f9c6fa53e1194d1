/*
 * Runs the host side end to end under Robolectric: listen, attach, start with a saved config,
 * grant permission, run the service, then ask status and stop, printing every answer and event.
 * The helpers fake what Android would do: advancing time, listing running services and executing
 * the started service.
 */
package app.vpn.control

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import channel.ChannelResult
import com.tecclub.flutter_singbox.bg.VPNService
import launcher.PrepareLauncher.Companion.REQUEST_CODE
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

/** What Android does, for the example and the tests. */
fun idle(ms: Long) = repeat((ms / 50).toInt()) {
    // Each step sleeps 25 ms of real time so IO coroutines can finish, then moves the main looper
    // on 50 ms; idle(2100) takes 42 steps.
    Thread.sleep(25)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

fun Application.running(yes: Boolean) = shadowOf(getSystemService(ActivityManager::class.java)).setServices(
    if (yes) listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(this@running, VPNService::class.java) }) else listOf(),
)

/**
 * Runs onStartCommand on the last started Intent and lists the service as running unless it
 * stopped itself.
 */
fun Application.runService() = Robolectric.buildService(VPNService::class.java, shadowOf(this).peekNextStartedService())
    .create().startCommand(0, 1).also {
        running(!shadowOf(it.get()).isStoppedBySelf)
        idle(2100)
    }

/** The host app's part, run as the README says. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = SingboxPlugin(app)
        val print = { name: String -> ChannelResult { println("$name: $it") } }
        plugin.onListen(print("status"))
        plugin.onAttachedToActivity(activity)
        File(System.getProperty("config")).copyTo(File(app.filesDir, "config.json"))
        plugin.onMethodCall("startVPN", print("startVPN"))
        idle(200)
        println("permission request: ${shadowOf(activity).nextStartedActivityForResult?.intent}")
        // A null prepare result means permission is already granted, so prepare no longer asks.
        ShadowVpnService.setPrepareResult(null)
        plugin.onActivityResult(REQUEST_CODE, Activity.RESULT_OK)
        idle(200)
        println("service started with: ${shadowOf(app).peekNextStartedService()?.getStringExtra("config_content")}")
        val service = app.runService()
        for (method in listOf("getVPNStatus", "stopVPN")) {
            plugin.onMethodCall(method, print(method))
            idle(100)
        }
        // Destroying the service closes its core.
        service.destroy()
        idle(2100)
    }
}
