/*
 * Bridges a host app's channel calls to the VPN service and reports its state. startVPN keeps the
 * caller's result in pendingResult and runs launchService on an IO thread with the launcher that
 * onAttachedToActivity sets, so that call must come first or reading the lateinit launcher throws.
 * onActivityResult resumes the launch or answers false. setState writes both the state flow and
 * the listener given to onListen, and the Binding objects hold the service connections.
 */
package app.vpn.control

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import channel.ChannelResult
import com.tecclub.flutter_singbox.bg.VPNService
import config.SimpleConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import launcher.PrepareLauncher
import status.VpnState

/** The plug-in that the host app creates with its application context. */
class SingboxPlugin(val context: Context) {
    val state = MutableStateFlow(VpnState.Stopped)
    /**
     * Set by startVpnService to the start Intent; the service Binding reads it, so its connect
     * does nothing before a start.
     */
    var deferredService: Intent? = null
    /**
     * Set by the receiver below when the service broadcasts a startup failure, and cleared by each
     * startVPN.
     */
    var startupError = false
    var starting = false
    var stopPending = false
    /**
     * Held from startVPN until startVpnService answers true or a refused permission answers false,
     * then nulled so the caller gets one answer.
     */
    var pendingResult: ChannelResult? = null
    /**
     * Built on first use; only this binding sets Started when its connection comes up.
     */
    val channel = lazy { Binding({ setState(VpnState.Started) }) { Intent(context, VPNService::class.java) } }
    private val vpn = Binding { Intent(context, VPNService::class.java) }
    private val service = Binding { deferredService }
    private val scope = MainScope()
    private var events: ChannelResult? = null
    private lateinit var prepareLauncher: PrepareLauncher

    init {
        SimpleConfigManager.filesDir = context.filesDir
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                startupError = true
            }
        }
        context.registerReceiver(receiver, IntentFilter(VPNService.ACTION_STARTUP_ERROR), Context.RECEIVER_NOT_EXPORTED)
    }

    fun onMethodCall(method: String, result: ChannelResult) {
        when (method) {
            "startVPN" -> {
                // A start clears a stop still pending, as well as the previous startup error.
                stopPending = false
                starting = true
                startupError = false
                pendingResult = result
                scope.launch(Dispatchers.IO) { launchService(prepareLauncher) }
            }
            "stopVPN" -> {
                stopPending = true
                context.stopService(Intent(context, VPNService::class.java))
                // Answers true as soon as the stop is asked, before the service has ended.
                result.success(true)
                scope.launch { stopCleanup() }
            }
            "getVPNStatus" -> scope.launch { checkVpnStatus(result) }
        }
    }

    fun onListen(events: ChannelResult) {
        this.events = events
        scope.launch { sendInitialStatus() }
    }

    fun onAttachedToActivity(activity: Activity) {
        prepareLauncher = PrepareLauncher(activity)
        scope.launch { checkServiceStatus() }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // Only the request launched by PrepareLauncher is handled here.
        if (requestCode != PrepareLauncher.REQUEST_CODE) return
        if (resultCode == Activity.RESULT_OK) {
            scope.launch(Dispatchers.IO) { launchService(prepareLauncher) }
        } else {
            starting = false
            pendingResult?.success(false)
            pendingResult = null
        }
    }

    fun setState(state: VpnState) {
        this.state.value = state
        // Before onListen, events is null and only the flow changes.
        events?.success(state.name)
    }

    fun vpnController() = vpn

    fun serviceController() = service

    /** True when the permission request was launched. */
    fun prepareVpn(prepareLauncher: PrepareLauncher): Boolean {
        // prepare returns null once permission is granted; then nothing is launched and the result
        // is false.
        val intent = VpnService.prepare(context) ?: return false
        prepareLauncher.launch(intent)
        return true
    }

    fun startVpnService(intent: Intent) {
        context.startService(intent)
        deferredService = intent
        // The caller hears true when the service start is asked, not when the core is running.
        pendingResult?.success(true)
        pendingResult = null
        scope.launch { startupPhase() }
    }

    /** A binding to the service that [intent] names. */
    inner class Binding(private val onConnected: () -> Unit = {}, private val intent: () -> Intent?) :
        ServiceConnection {
        private var bound = false
        val binder get() = this

        fun isBound() = bound

        fun connect() {
            // Flags 0 do not create the service, so onConnected fires only once it runs; bound
            // keeps what bindService returned.
            intent()?.let { bound = context.bindService(it, this, 0) }
        }

        fun disconnect() {
            if (bound) context.unbindService(this)
            bound = false
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = onConnected()

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
}

/**
 * Asks for every running service and matches by class name.
 */
@Suppress("DEPRECATION")
internal fun ActivityManager.isServiceRunning(service: Class<*>) =
    getRunningServices(Int.MAX_VALUE).any { it.service.className == service.name }
