// Stand-in for the Xposed framework API (the host that loads the module is not on this machine).
// The find-and-hook calls record the hook; callHooks is the host's part that runs them around a method.
package de.robv.android.xposed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedHelpers {
    private XposedHelpers() {}
    // "class#method" (a constructor is "<init>") -> its hooks, in the order they were made.
    public static final Map<String, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    /**
     * Parameter types are ignored and no method is looked up, unlike Xposed, which throws
     * NoSuchMethodError when nothing matches.
     */
    public static void findAndHookMethod(Class<?> type, String method, Object... parameterTypesAndCallback) {
        HOOKS.computeIfAbsent(type.getName() + "#" + method, k -> new ArrayList<>())
            .add((XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1]);
    }
    public static void findAndHookConstructor(Class<?> type, Object... parameterTypesAndCallback) {
        findAndHookMethod(type, "<init>", parameterTypesAndCallback);
    }

    // Host part: before hooks, then the original (may be null), then after hooks; a throwing hook is logged.
    public static void callHooks(Class<?> type, String method, Object thisObject, Runnable original, Object... args) {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject; param.args = args;
        List<XC_MethodHook> hooks = List.copyOf(HOOKS.getOrDefault(type.getName() + "#" + method, List.of()));
        // A hook that throws here ends the whole loop, whereas Xposed logs the error and still
        // runs the next hook.
        try { for (XC_MethodHook hook : hooks) hook.beforeHookedMethod(param); }
        catch (Throwable t) { XposedBridge.log(t.toString()); }
        if (original != null) original.run();
        try { for (XC_MethodHook hook : hooks) hook.afterHookedMethod(param); }
        catch (Throwable t) { XposedBridge.log(t.toString()); }
    }
}
