// Stand-in for the Xposed framework API (the host that loads the module is not on this machine).
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /**
     * This holds only thisObject and args. Xposed's MethodHookParam also carries the method, the
     * result and the throwable.
     */
    public static final class MethodHookParam { public Object thisObject; public Object[] args; }
}
