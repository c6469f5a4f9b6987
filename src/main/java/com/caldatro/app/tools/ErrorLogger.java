package com.caldatro.app.tools;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Centralised error logging: exceptions and custom keys are forwarded to Firebase Crashlytics.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ErrorLogger {

  // hidden constructor because class is utility only
  private ErrorLogger() {
    // nothing to construct
  }

  // -----------------------------------------------------------------
  //
  // Specialised
  //
  // -----------------------------------------------------------------

  // Walks the current thread's stack trace to find the frame right after this class, i.e. the
  // method that called getStepInfo. If that caller is AppHelpers, the search goes on so that
  // the step info names the original caller instead.

  public static String getStepInfo() {
    StackTraceElement[] ste = Thread.currentThread().getStackTrace();
    StackTraceElement st = ste[0];
    for (int rank = 0; rank < ste.length; rank++) {
      if (ste[rank].getClassName().equals(ErrorLogger.class.getName())) {
        // AppHelpers frames are skipped, so the tag names the code that called the helper rather
        // than the helper itself.
        if (!ste[rank + 1].getClassName().equals(AppHelpers.class.getName())) {
          st = ste[rank + 1];
          break;
        }
      }
    }
    // Produces a log tag such as "STEP::JobListAdapter::getStatusText::340:\t". If no frame
    // follows this class, the first stack element is used.
    return "STEP::" + st.getFileName().replace(".java", "") + "::" + st.getMethodName() + "::" + st.getLineNumber() + ":\t";
  }

  // -----------------------------------------------------------------
  //
  // Core
  //
  // -----------------------------------------------------------------

  public static void logException(Exception e) {
    FirebaseCrashlytics.getInstance().recordException(e);
  }

  // The exception message is appended after ": ", so a null message shows as "null".
  public static void logError(String msg, Exception e) {
    FirebaseCrashlytics.getInstance().log(msg + ": " + e.getMessage());
    FirebaseCrashlytics.getInstance().recordException(e);
  }

  public static void logErrorWithKey(String msg, Exception e, String code) {
    FirebaseCrashlytics.getInstance().log(msg + ": " + e.getMessage());
    FirebaseCrashlytics.getInstance().recordException(e);
    // The message doubles as the key name, and code is stored as its value.
    FirebaseCrashlytics.getInstance().setCustomKey(msg, code);
  }

  public static void setCustomKey(String key , String value) {
    FirebaseCrashlytics.getInstance().setCustomKey(key,value);
  }

}
