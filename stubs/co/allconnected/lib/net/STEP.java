/* Stand-in for the VPN SDK (co.allconnected.lib, served by no registry): the steps of a server
 * load, numbered in the order a load reaches them. */
package co.allconnected.lib.net;

public enum STEP {
    STEP_REFRESH_USER_INFO(1),
    STEP_FAIL_TO_AUTHORIZE(2),
    STEP_FILTER_SERVER_SUCCESS(3),
    STEP_PING_SERVER(4),
    STEP_PING_SERVER_SUCCESS(5),
    STEP_PING_SERVER_CANCEL(6),
    STEP_PING_SERVER_ERROR(7),
    STEP_PING_SERVER_IPSEC(8),
    STEP_PING_SERVER_SUCCESS_IPSEC(9),
    STEP_PING_SERVER_ERROR_IPSEC(10),
    STEP_FINISH(11);

    public final int mStepNum;

    STEP(int stepNum) {
        mStepNum = stepNum;
    }
}
