/*
 * Two states; setState sends their names to the listener.
 */
package status

enum class VpnState { Started, Stopped }
