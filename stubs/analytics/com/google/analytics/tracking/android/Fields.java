package com.google.analytics.tracking.android;

/** Stand-in for the analytics SDK's Fields: the parameter names of a hit. */
public class Fields {
  public static String customDimension(int index) {
    return "customDimension" + index;
  }
}
