// Stand-in for Capacitor's Android runtime (see README): the activity that hosts the page and its
// plugins. No web view runs here; the page's side is the two public calls at the bottom.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();

    /** Called before super.onCreate, which creates and loads every registered plugin. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.add(plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not create plugin " + pluginClass.getName(), error);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins) plugin.handleOnDestroy();
        plugins.clear();
        super.onDestroy();
    }

    int requestCodeOf(Plugin plugin) {
        return plugins.indexOf(plugin);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode < 0 || requestCode >= plugins.size()) return;
        try {
            plugins.get(requestCode).handlePermissionResult();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not answer the permission request", error);
        }
    }

    /** The page calls a plugin method by the plugin's name; the returned call holds the outcome. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject data) {
        Plugin plugin = plugin(pluginName);
        PluginCall call = new PluginCall(data);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) {
            throw new IllegalArgumentException("Could not call " + pluginName + "." + methodName, error);
        }
        return call;
    }

    /** The page listens for a plugin's event. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugin(pluginName).addListener(eventName, listener);
    }

    private Plugin plugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(name)) return plugin;
        }
        throw new IllegalArgumentException("No plugin named " + name);
    }
}
