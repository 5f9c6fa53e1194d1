// Stand-in for the native proxy core, which no registry reached here serves: it takes the config
// text, refuses what is not a JSON object, and carries no traffic.
package core

import org.json.JSONObject
import java.io.Closeable

class ProxyCore(config: String) : Closeable {
    init {
        JSONObject(config)
    }

    override fun close() {}
}
