/* Stand-in for the Capacitor host's JSObject: a JSONObject whose put does not throw. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  /** The nested object, held in this one as a JSObject so that changes to it show here. */
  @Override public JSObject getJSONObject(String name) throws JSONException {
    JSONObject value = super.getJSONObject(name);
    if (value instanceof JSObject) return (JSObject) value;
    JSObject copy = new JSObject(value.toString());
    put(name, copy);
    return copy;
  }

  @Override public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException ignored) {
    }
    return this;
  }
}
