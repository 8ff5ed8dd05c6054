/*
 * Keeps a weak-keyed set of the objects that caused a crash report, so entries drop out once those
 * objects are collected. reportCrash records and forwards only after enable has run, and it passes
 * the throwable to the helper calls only when r_2.p() is true. postToMainThread returns at once
 * because isCrashShieldEnabled returns false.
 */
package app.crash;

import android.os.Handler;
import android.os.Looper;

import j7.m_2;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import k3.b_2;
import k3.c_2;

import s2.r_2;

public final class CrashGuard {

  public static final CrashGuard instance = new CrashGuard();
  public static final Set<Object> reportedObjects = Collections.newSetFromMap(new WeakHashMap<>());
  public static boolean enabled = false;

  public static boolean isCrashShieldEnabled() {
    return false;
  }

  public static void enable() {
    enabled = true;
  }

  public static boolean isReported(Object obj) {
    m_2.e(obj, "o");

    return CrashGuard.reportedObjects.contains(obj);
  }

  public static void reportCrash(final Throwable throwable, final Object arg) {
    m_2.e(arg, "o");

    if (!enabled) {
      return;
    }

    // The object is recorded before anything is forwarded, so isReported already returns true for
    // arg even if the later calls throw.
    reportedObjects.add(arg);

    if (r_2.p()) {
      b_2.c(throwable);
      c_2.a_2 shield = c_2.a_2.a;

      c_2.a_2.b(throwable, c_2.c_3.CrashShield)
              .g();
    }
    postToMainThread(throwable);
  }

  public static void postToMainThread(final Throwable throwable) {
    if (!isCrashShieldEnabled()) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (isReported(this)) {
          return;
        }
        try {
          if (isReported(this)) {
            return;
          }
          try {
            // The throwable is wrapped and reported with the Runnable itself as the key.
            throw new RuntimeException(throwable);
          } catch (Throwable throwableError) {
            reportCrash(throwableError, this);
          }
        } catch (Throwable outerError) {
          reportCrash(outerError, this);
        }
      }
    });
  }
}
