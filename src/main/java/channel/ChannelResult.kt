package channel

/** The host app's answer to one channel call, handed in by the host. */
fun interface ChannelResult {
    /**
     * Gets true or false for start and stop, and state names otherwise.
     */
    fun success(result: Any?)
}
