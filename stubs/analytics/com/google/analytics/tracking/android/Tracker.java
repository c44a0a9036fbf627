package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's tracker (the analytics service can't be had here): send()
 * logs the hit under the tag "Tracker" and sends nothing anywhere.
 */
public class Tracker {
  public void send(Map<String, String> params) {
    Log.i("Tracker", "send " + params);
  }
}
