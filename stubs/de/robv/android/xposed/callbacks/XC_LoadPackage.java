// Stand-in for the Xposed framework API (the host that loads the module is not on this machine).
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    /**
     * This has only packageName, while Xposed's LoadPackageParam also gives the classLoader and
     * appInfo.
     */
    public static final class LoadPackageParam { public String packageName; }
}
