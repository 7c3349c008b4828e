/* Stand-in for the Capacitor host's PluginCall: the arguments of one call from the web side and its answer. */
package com.getcapacitor;

public class PluginCall {
  /** Gets the answer: the resolved data, or null and the rejection message. */
  public interface Response {
    void settle(JSObject resolved, String rejected);
  }

  private final JSObject data;
  private final Response response;

  public PluginCall(JSObject data, Response response) {
    this.data = data;
    this.response = response;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String name) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : null;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject value) {
    response.settle(value, null);
  }

  public void reject(String message) {
    response.settle(null, message);
  }
}
