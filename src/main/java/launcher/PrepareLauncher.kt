package launcher

import android.app.Activity
import android.content.Intent

/** Launches the system's VPN permission Intent for a result on the host's Activity. */
class PrepareLauncher(private val activity: Activity) {
    fun launch(intent: Intent) = activity.startActivityForResult(intent, REQUEST_CODE)

    companion object {
        // onActivityResult ignores every other code, so the host's own request codes must differ.
        const val REQUEST_CODE = 1
    }
}
