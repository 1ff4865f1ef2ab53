/*
 * Stand-in for the host platform's deployment check: the system property host.xk.environment
 * says whether this is the XK environment.
 */
package kd.hr.hbp.common.util;

public final class HRXKUtils {

    private HRXKUtils() {
    }

    public static boolean isXKEnvironment() {
        return Boolean.getBoolean("host.xk.environment");
    }
}
