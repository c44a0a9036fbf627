package com.google.analytics.tracking.android;

import android.content.Context;

/** Stand-in for the analytics SDK's EasyTracker: one shared {@link Tracker} for the app. */
public class EasyTracker extends Tracker {
  private static EasyTracker sInstance;

  public static synchronized EasyTracker getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new EasyTracker();
    }
    return sInstance;
  }
}
