/*
 * Answers a status query by checking on the IO dispatcher whether the VPN service is running and
 * updating the shared state. When it runs, it rebinds any unbound controllers. It returns the
 * state name through the callback before broadcasting it.
 */
package app.vpn.control

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import channel.ChannelResult
import com.tecclub.flutter_singbox.bg.VPNService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import status.VpnState

internal suspend fun SingboxPlugin.checkVpnStatus(statusCallback: ChannelResult) {
    try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val isRunning = withContext(Dispatchers.IO) {
            am.isServiceRunning(VPNService::class.java)
        }

        Log.e("FlutterSingboxPlugin", "VPN service running check in getVPNStatus: $isRunning")
        if (isRunning) {
            state.value = VpnState.Started
            if (!vpnController().binder.isBound()) {
                vpnController().connect()
            }
            val deferred = deferredService
            if (deferred != null && !serviceController().binder.isBound()) {
                serviceController().connect()
            }
        } else {
            // Unlike checkServiceStatus, a stopped service leaves the controller bindings
            // untouched here.
            state.value = VpnState.Stopped
        }
        statusCallback.success(state.value.name)
        setState(state.value)
    } catch (e: Exception) {
        Log.e("FlutterSingboxPlugin", "Error checking VPN status", e)
        // Even when the check fails, the caller still gets a reply, carrying the last known state
        // name.
        statusCallback.success(state.value.name)
    }
}
