// Stand-in for Capacitor's Android runtime (see README): the base of a native plugin that the bridge
// creates, loads and hands the page's calls, listeners and Android's permission answers.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Plugin {
    private BridgeActivity bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Set<String> requestedAliases = new HashSet<>();
    private PluginCall permissionCall;
    private String permissionCallbackName;

    void setBridge(BridgeActivity bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    /**
     * Listeners here are Java consumers called at once, whereas Capacitor's own plugin sends the
     * event over the bridge to listeners in the web view.
     */
    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.accept(data);
        }
    }

    void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    public PermissionState getPermissionState(String alias) {
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissionStrings(alias)) {
            if (bridge.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                rationale |= bridge.shouldShowRequestPermissionRationale(permission);
            }
        }
        if (granted) return PermissionState.GRANTED;
        if (rationale) return PermissionState.PROMPT_WITH_RATIONALE;
        // Android shows no rationale both before the first request and after a final refusal.
        return requestedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestedAliases.add(alias);
        permissionCall = call;
        permissionCallbackName = callbackName;
        // Android is asked through requestPermissions with the plugin's index as the request code,
        // whereas Capacitor's own plugin uses an activity result launcher.
        bridge.requestPermissions(permissionStrings(alias), bridge.requestCodeOf(this));
    }

    /** Android answered the last request: the call goes to the plugin's callback of that name. */
    void handlePermissionResult() throws ReflectiveOperationException {
        PluginCall call = permissionCall;
        permissionCall = null;
        if (call == null) return;
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.getName().equals(permissionCallbackName) && method.isAnnotationPresent(PermissionCallback.class)) {
                method.setAccessible(true);
                method.invoke(this, call);
                return;
            }
        }
        throw new NoSuchMethodException(permissionCallbackName);
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("Unknown permission alias " + alias);
    }
}
