package com.google.android.libraries.bluetoothle.scan.util;

import android.os.Build;

import java.lang.reflect.Method;

/** Reaches the platform's hidden Bluetooth members by reflection, when the platform has them. */
public final class AndroidReflectionUtils {

  public static boolean isAndroidMPlus() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /** The value of the object's static String constant, or null without one. */
  public static String getStringConstant(Object object, String name) {
    try {
      return (String) object.getClass().getField(name).get(null);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  /** The result of the object's no-argument int method, or null without one. */
  public static Integer invokeIntegerMethod(Object object, String name) {
    Object result = invoke(object, name);
    return result instanceof Integer ? (Integer) result : null;
  }

  /** The result of the object's no-argument boolean method, or null without one. */
  public static Boolean invokeBooleanMethod(Object object, String name) {
    Object result = invoke(object, name);
    return result instanceof Boolean ? (Boolean) result : null;
  }

  private static Object invoke(Object object, String name) {
    try {
      Method method = object.getClass().getMethod(name);
      return method.invoke(object);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  private AndroidReflectionUtils() {}
}
