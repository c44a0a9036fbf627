package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the analytics SDK's MapBuilder: builds the parameter map of one hit. */
public class MapBuilder {
  private final Map<String, String> mMap = new LinkedHashMap<String, String>();

  /** An event hit; null arguments are left out of the map. */
  public static MapBuilder createEvent(String category, String action, String label, Long value) {
    return new MapBuilder().set("type", "event").set("category", category).set("action", action)
        .set("label", label).set("value", value == null ? null : value.toString());
  }

  public MapBuilder set(String name, String value) {
    if (name != null && value != null) {
      mMap.put(name, value);
    }
    return this;
  }

  public Map<String, String> build() {
    return new LinkedHashMap<String, String>(mMap);
  }
}
