package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not served here. It sends nothing anywhere: each
 * event is written to the log with its parameters.
 */
public final class FirebaseAnalytics {
  static final String TAG = "FirebaseAnalytics";

  public static FirebaseAnalytics getInstance(Context context) {
    return new FirebaseAnalytics();
  }

  public void logEvent(String name, Bundle params) {
    Log.i(TAG, "Event " + name + ": " + params);
  }
}
