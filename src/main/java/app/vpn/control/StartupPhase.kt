/*
 * Waits 1.5 s after a start, then connects the channel unless startupError was set meanwhile. The
 * starting flag is cleared on both paths, 500 ms after connecting on success.
 */
package app.vpn.control

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun SingboxPlugin.startupPhase() {
    Log.e("FlutterSingboxPlugin", "Waiting for service to initialize...")
    delay(1500)

    if (startupError) {
        Log.e("FlutterSingboxPlugin", "Startup error detected, not connecting to service")
        starting = false
        return
    }

    Log.e("FlutterSingboxPlugin", "Connecting to service after delay")
    channel.value.connect()

    delay(500)
    starting = false
    Log.e("FlutterSingboxPlugin", "Starting phase complete")
}
