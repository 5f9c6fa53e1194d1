/*
 * Runs after a stop request: it waits 2 s, then, if stopPending is still set, disconnects the
 * controllers and channel, marks the state Stopped and clears stopPending and pendingResult.
 */
package app.vpn.control

import android.util.Log
import kotlinx.coroutines.delay
import status.VpnState

internal suspend fun SingboxPlugin.stopCleanup() {
    Log.e("FlutterSingboxPlugin", "Waiting for service to stop...")
    delay(2000)

    // If stopPending is cleared during the wait, the cleanup is abandoned and all bindings stay
    // intact.
    if (!stopPending) {
        Log.e("FlutterSingboxPlugin", "Stop cleanup cancelled - VPN is starting again")
        return
    }

    Log.e("FlutterSingboxPlugin", "Disconnecting from service after cleanup")
    try {
        vpnController().disconnect()
        serviceController().disconnect()
        channel.value.disconnect()
    } catch (e: Exception) {
        Log.e("FlutterSingboxPlugin", "Error disconnecting: ${e.message}")
    }
    state.value = VpnState.Stopped
    setState(VpnState.Stopped)
    stopPending = false
    pendingResult = null
    Log.e("FlutterSingboxPlugin", "VPN stopped successfully")
}
