/* Stand-in for the VPN SDK (co.allconnected.lib, served by no registry): the SDK's second name for
 * UserStore; the user and the VIP rule are UserStore's. */
package co.allconnected.lib.utils;

public class UserStatus extends UserStore {
}
