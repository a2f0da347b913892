// Stand-in for the Xposed framework API (the host that loads the module is not on this machine).
package de.robv.android.xposed;

public final class XposedBridge {
    private XposedBridge() {}
    /**
     * This prints to standard output, where Xposed writes to its own log.
     */
    public static void log(String text) { System.out.println("Xposed: " + text); }
}
