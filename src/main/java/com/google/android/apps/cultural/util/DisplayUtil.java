/*
 * Reads the display size and OpenGL ES support from a Context's system services, and applies an
 * orientation read from resources to an Activity. getScreenSizeDp builds on getScreenSize. The
 * OpenGL check is computed once and then kept in static fields for the rest of the process.
 */
package com.google.android.apps.cultural.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.apps.cultural.R;

/** Display utility methods. */
public class DisplayUtil {

    public static final int MAX_WIDTH_NOT_SUPPORTING_ROTATION = 1440;
    public static final int MAX_HEIGHT_NOT_SUPPORTING_ROTATION = 2560;

    /** OpenGL ES 2.0 as encoded in ConfigurationInfo.reqGlEsVersion. */
    private static final int OPEN_GL_VERSION_2_0 = 0x00020000;
    // Cached result of the OpenGL ES 2.0 check.
    private static boolean openGL2Supported;

    /**
     * Set after the first detection so later calls return openGL2Supported without querying the
     * system again.
     */
    private static boolean openGLChecked;

    /** Gets the size of the main physical display. */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        // On API 17 and up getRealSize reports the full panel including system bars; API 13 to 16
        // uses getSize, which leaves out the area taken by system decorations; older releases fall
        // back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(outSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(outSize);
        } else {
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        }

        return outSize;
    }

    /** Gets the size of the main physical display in dp units. */
    public static Point getScreenSizeDp(Context context) {
        Point screenSize = getScreenSize(context);
        // Get scaling factor.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float scaleFactor = displayMetrics.density;

        // Compound division on int fields truncates: 1080 px at density 2.625 gives 411.43, stored
        // as 411.
        screenSize.x /= scaleFactor;
        screenSize.y /= scaleFactor;
        return screenSize;
    }

    private static boolean detectOpenGL20(Context context) {
        boolean supported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo info = am.getDeviceConfigurationInfo();
                // reqGlEsVersion carries the major version in the upper 16 bits, so 0x00020000 or
                // higher means ES 2.0 or later. Below Froyo, or if the lookup throws a
                // RuntimeException, the result stays false.
                supported = info.reqGlEsVersion >= OPEN_GL_VERSION_2_0;
            } catch (RuntimeException ignored) { }
        }
        return supported;
    }


    /**
     * The context passed on the first call decides the result for every later call, whatever
     * context those calls pass.
     */
    public static boolean isOpenGL2Supported(Context context) {
        if (!openGLChecked) {
            openGL2Supported = detectOpenGL20(context);
            openGLChecked = true;
        }

        return openGL2Supported;
    }


    /**
     * Sets the required forced screen orientation.
     *
     * @return The requested screen orientation.
     */
    public static int setOrientationFromResources(Activity activity) {
        // The resource integer goes straight to setRequestedOrientation, so it must hold one of
        // the ActivityInfo orientation constants; the same value is returned to the caller.
        int forcedOrientation = activity.getResources().getInteger(R.integer.forced_screen_orientation);
        activity.setRequestedOrientation(forcedOrientation);
        return forcedOrientation;
    }

    /*
     * Prevent instantiation of this Util class.
     */
    private DisplayUtil() {}
}
