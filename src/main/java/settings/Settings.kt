/*
 * A process-wide service mode, vpn unless set otherwise.
 */
package settings

object Settings {
    var serviceMode = "vpn"
}
