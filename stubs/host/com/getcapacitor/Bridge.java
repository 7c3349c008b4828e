/*
 * Stand-in for the Capacitor host's bridge: registers plugin classes under their @CapacitorPlugin
 * name and runs load(), hands a call to a @PluginMethod by name, forwards the activity's resume,
 * pause and destroy, and delivers notifyListeners events to listeners. It also registers the
 * device's keystore stand-in.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import keystore.AndroidKeyStoreProvider;

public class Bridge {
  /** Gets every event a plugin sends with notifyListeners. */
  public interface Listener {
    void event(String pluginName, String eventName, JSObject data);
  }

  private final Activity activity;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    AndroidKeyStoreProvider.install();
    for (Class<? extends Plugin> type : pluginClasses) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot load plugin " + type.getName(), error);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public Plugin getPlugin(String pluginName) {
    return plugins.get(pluginName);
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  /** Runs the @PluginMethod methodName of the plugin registered as pluginName. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      call.reject(pluginName + " plugin is not implemented");
      return;
    }
    for (Method method : plugin.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
        try {
          method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) {
          throw new IllegalStateException(error.getCause());
        }
        return;
      }
    }
    call.reject(pluginName + "." + methodName + "() is not implemented");
  }

  void emit(Plugin plugin, String eventName, JSObject data) {
    for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
      if (entry.getValue() != plugin) continue;
      for (Listener listener : listeners) listener.event(entry.getKey(), eventName, data);
    }
  }

  void onResume() {
    for (Plugin plugin : plugins.values()) plugin.handleOnResume();
  }

  void onPause() {
    for (Plugin plugin : plugins.values()) plugin.handleOnPause();
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
