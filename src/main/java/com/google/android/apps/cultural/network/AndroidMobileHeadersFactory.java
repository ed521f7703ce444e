/*
 * Builds the protos that describe this device and app install in mobile request headers.
 * createDevice fills the fixed device fields from the build, locale and screen, then calls update
 * to set the network type. Callers may call update again later on the same Device. getApplication
 * builds the Application proto on its first call, caches it, and adds GCM ids only when offline
 * Street View is on and a current registration exists. getMobileRequest wraps a device and that
 * cached application in a new request header.
 */
package com.google.android.apps.cultural.network;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.GcmRegistrationManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.micro.cultural;

import java.util.Locale;

/**
 * Creates a mobile protocol device data that will change as the device state
 * changes.
 */
public class AndroidMobileHeadersFactory implements MobileHeadersFactory {
    /**
     * Sent as the tour player code in the Application proto.
     */
    public static final long TOUR_PLAYER_VERSION_CODE = 4;

    private final Context context;
    private final CorePreferences corePreferences;
    private final CulturalApplication culturalApplication;
    private cultural.mobile.MobileRequest mobileRequest;
    /**
     * Filled on the first getApplication call; later calls return this same instance, so
     * preference or GCM changes after that are not picked up.
     */
    private cultural.mobile.Application application;

    public AndroidMobileHeadersFactory(Context context, CorePreferences corePreferences,
            CulturalApplication culturalApplication) {
        this.context = Preconditions.checkNotNull(context);
        this.corePreferences = Preconditions.checkNotNull(corePreferences);
        // Not null-checked like the other two arguments; getApplication dereferences it only when
        // offline Street View is enabled.
        this.culturalApplication = culturalApplication;
    }

    @Override
    public cultural.mobile.Device createDevice() {
        cultural.mobile.Device device = new cultural.mobile.Device();
        Point screenSize = DisplayUtil.getScreenSize(context);
        Point screenSizeDp = DisplayUtil.getScreenSizeDp(context);
        device.setPlatformId("Android");

        // The platform version is the numeric API level as a string, for example "19", not the
        // release name.
        device.setPlatformVersion(String.valueOf(android.os.Build.VERSION.SDK_INT));
        device.setModel(android.os.Build.MODEL);
        device.setLocale(Locale.getDefault().toString());
        // Physical pixels
        device.setScreenWidth(screenSize.x);
        device.setScreenHeight(screenSize.y);
        // Density-independent pixels (dp)
        device.setScreenWidthDp(screenSizeDp.x);
        device.setScreenHeightDp(screenSizeDp.y);
        // Sets the network type so a new device already carries the current connection state.
        update(device);

        return device;
    }

    /**
     * Updates fields of the device that are dynamic.
     */
    @Override
    public void update(cultural.mobile.Device device) {
        Preconditions.checkNotNull(device);
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Cleared first so that, with no connected network, the field stays unset instead of
        // keeping a stale value.
        device.clearNetworkType();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Maps connection types to proto codes: 1 for Wi-Fi or WiMAX, 2 for mobile at home, 3
            // for mobile while roaming, and 0 for any other type such as Ethernet.
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    device.setNetworkType(1);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    if (activeNetwork.isRoaming()) {
                        device.setNetworkType(3);
                    } else {
                        device.setNetworkType(2);
                    }
                    break;
                default:
                    device.setNetworkType(0);
                    break;
            }
        }
    }

    @Override
    public cultural.mobile.Application getApplication() {
        if (this.application != null) {
            return this.application;
        }

        this.application = new cultural.mobile.Application();
        application.setApplicationVersionCode(CulturalInfoUtils.getVersionCode(context));
        Resources res = context.getResources();
        // nullToEmpty keeps a null resource string from reaching the channel setter.
        application.setChannel(Strings.nullToEmpty(res.getString(R.string.application_channel)));
        application.setApplicationId(context.getPackageName());
        application.setInstallId(corePreferences.getInstallId());
        application.setTourPlayerCode(TOUR_PLAYER_VERSION_CODE);
        application.setProtocolType(corePreferences.getProtocolType());

        // GCM fields are set only if the feature flag is on, a registration manager exists and the
        // local registration is current; otherwise no GCM id is sent and useOfflineStreetview
        // stays unset.
        if (CulturalFunctionality.isOfflineStreetViewEnabled()
                && culturalApplication.getGcmRegistrationManager() != null) {
            GcmRegistrationManager.GcmRegistration gcmRegistration = culturalApplication.getGcmRegistrationManager()
                    .getLocalRegistration();
            if (gcmRegistration != null && gcmRegistration.isCurrent()) {
                application.setGcmRegistrationId(gcmRegistration.gcmRegistrationId);
                application.setUseOfflineStreetview(true);
                // The previous id is added only when one was recorded.
                if (gcmRegistration.previousGcmRegistrationId != null) {
                    application.setPreviousGcmRegistrationId(gcmRegistration.previousGcmRegistrationId);
                }
            }
        }

        return application;
    }

    @Override
    public cultural.mobile.MobileRequest getMobileRequest(cultural.mobile.Device device) {
        // When a request is cached it is returned as-is and the device argument is ignored.
        if (this.mobileRequest != null) {
            return this.mobileRequest;
        }

        cultural.mobile.Application application = getApplication();
        cultural.mobile.RequestHeader requestHeader = (new cultural.mobile.RequestHeader())
                .setDevice(device)
                .setApplication(application);
        // Built fresh on each call and not stored, so the header carries the device that was
        // passed in.
        return (new cultural.mobile.MobileRequest()).setHeader(requestHeader);
    }
}
